/*
 * Talks to a REST server over HTTPS with OkHttp: it sends JSON bodies built from name/value lists
 * and returns each response as text or as the string ERROR. The constructor loads the access
 * token, refresh token and expiry from SharedPreferences. ensureValidToken checks that expiry and,
 * when needed, refreshAccessToken posts the refresh token, then keeps the new access token in
 * fields and in preferences. get, post and delete all go through execute, which sets headers,
 * sends and blocks the calling thread, then hands the response to parseResponse. execute itself
 * never checks or refreshes the token, so an expired one is sent as it is.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public final class UnifiedApiClient {

    private final String baseUrl;
    private String accessToken;
    private String refreshToken;
    /**
     * Absolute expiry of accessToken: it starts from the stored millis, which are epoch when none
     * is stored, and is replaced after each successful refresh.
     */
    private Calendar tokenExpiry;
    /**
     * Compared with equals against the whole request path in execute, so a call counts as a token
     * endpoint only when its path is exactly this string, with no query part.
     */
    private final String refreshPath = "/oauth2/refresh-token";
    private final String userCredentialsPath = "/oauth2/user-credentials";
    private final OkHttpClient httpClient;
    private final SharedPreferences preferences;
    private final String userAgent;
    
    /**
     * Shared, stateless builder of channel, recording and profile paths. Each result starts with /
     * so execute can append it straight to the host. atxferPath and atxferCancelPath return the
     * same string.
     */
    public static final PathBuilder paths = new PathBuilder();

    public static final class PathBuilder {
        private PathBuilder() {}

        public String atxferPath(String channelId) { return "/channel/" + channelId + "/atxfer"; }
        public String atxferTransferPath(String channelId) { return "/channel/" + channelId + "/atxfer/transfer"; }
        /**
         * Example: waitOnPath("c1", "u7") gives /channel/c1/waiton/u7. Ids are inserted as they
         * are, without URL encoding.
         */
        public String waitOnPath(String channelId, String userId) { return "/channel/" + channelId + "/waiton/" + userId; }
        public String dtmfPath(String channelId) { return "/channel/" + channelId + "/dtmf"; }
        public String holdPath(String channelId) { return "/channel/" + channelId + "/hold"; }
        public String profilePath(String profileId, String type) { return "/user/profile/" + profileId + "/" + type; }
        public String recordPath(String channelId) { return "/channel/" + channelId + "/record"; }
        public String stopRecordingPath(String recordingId) { return "/recording/live/" + recordingId + "/stop"; }
        public String atxferCancelPath(String channelId) { return "/channel/" + channelId + "/atxfer"; }
        public String transferPath(String channelId) { return "/channel/" + channelId + "/transfer"; }
    }

    /**
     * Reads the tokens and expiry under the flutter.-prefixed keys. Missing entries give empty
     * tokens and an expiry of 0 ms, which isTokenFresh treats as expired.
     */
    public UnifiedApiClient(final Context context, final String baseUrl, final SharedPreferences preferences) {
        this.baseUrl = baseUrl;
        this.preferences = preferences;
        this.httpClient = new OkHttpClient();

        String storedAccessToken = preferences.getString("flutter.auth_token_key", "");
        this.accessToken = storedAccessToken == null ? "" : storedAccessToken;
        String storedRefreshToken = preferences.getString("flutter.refresh_token_key", "");
        this.refreshToken = storedRefreshToken == null ? "" : storedRefreshToken;
        
        this.userAgent = String.format("Acme-Unified-v%d-Flutter", -1);
        
        Calendar expirationDate = Calendar.getInstance();
        expirationDate.setTimeInMillis(preferences.getLong("flutter.oauth_token_expires_at", 0L));
        this.tokenExpiry = expirationDate;
    }

    /**
     * True only when a non-blank token expires more than 15 minutes from now. Example: with expiry
     * 10:20 and now 10:00, now plus 15 is 10:15, before the expiry, so the token is fresh; at
     * 10:05 the sum equals the expiry, compareTo gives 0, and it is not fresh.
     */
    private boolean isTokenFresh() {
        if (StringsKt.isBlank(accessToken)) return false;
        
        Calendar safeAddToNow = Calendar.getInstance();
        safeAddToNow.add(Calendar.MINUTE, 15);
        return safeAddToNow.compareTo(tokenExpiry) < 0;
    }

    /**
     * Returns the body text, or ERROR when the body is missing, when parseResponse rejects the
     * status or content type, or when sending or reading throws an Exception. Failures before
     * sending, such as a malformed URL, reach the caller through rethrow.
     */
    private String execute(final UnifiedHttpRequest request) {
        final String error = "ERROR";
        String responseString = error;

        try {
            // The query is appended as is, so it must start with / and already carry any URL query
            // string.
            URL url = new URL("https://" + baseUrl + request.getQuery());
            Object data = request.getData();
            StringBuilder jsonOutput = new StringBuilder();
            
            // Null values and values starting with '[' are written unquoted
            if (data instanceof List) {
                // Only a List is serialized; other data, null included, yields the body {}.
                // Elements that are not NameValuePair are skipped and do not advance i, which
                // keeps the commas right. Names are written without escaping. Example:
                // [(a,x),(ids,[1,2]),(b,null)] gives {"a":"x","ids":[1,2],"b":null}.
                int i = 0;
                for (Object element : (List<?>) data) {
                    if (element instanceof NameValuePair) {
                        NameValuePair item = (NameValuePair) element;
                        String name = item.getName();
                        String value = item.getValue();
                        
                        if (value == null) {
                            if (i == 0) {
                                jsonOutput.append('"').append(name).append("\":").append(value);
                            } else {
                                jsonOutput.append(",\"").append(name).append("\":").append(value);
                            }
                        } else if (value.startsWith("[")) {
                            if (i == 0) {
                                jsonOutput.append('"').append(name).append("\":").append(value);
                            } else {
                                jsonOutput.append(",\"").append(name).append("\":").append(value);
                            }
                        } else {
                            if (i == 0) {
                                // JSONObject.quote adds the surrounding quotes and escapes
                                // characters such as " and \, so ordinary strings stay valid JSON.
                                jsonOutput.append('"').append(name).append("\":").append(JSONObject.quote(value));
                            } else {
                                jsonOutput.append(",\"").append(name).append("\":").append(JSONObject.quote(value));
                            }
                        }
                        i++;
                    }
                }
            }

            // A body is built for every method, but the GET branch below never attaches it.
            RequestBody body = RequestBody.Companion.create(
                "{" + jsonOutput + "}", 
                MediaType.Companion.get("application/json; charset=utf-8")
            );
            Request.Builder builder;

            // Token endpoints are called without the bearer header
            if (userCredentialsPath.equals(request.getQuery()) || 
                refreshPath.equals(request.getQuery())) {
                builder = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", userAgent)
                    .addHeader("Accept-Language", "sv-SE")
                    .method(request.getMethod(), body);
            } else if ("GET".equals(request.getMethod())) {
                // No method(...) call here, because a new Request.Builder already defaults to GET
                // and OkHttp rejects a request body on GET.
                builder = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("User-Agent", userAgent)
                    .addHeader("Accept-Language", "sv-SE");
            } else {
                builder = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .addHeader("User-Agent", userAgent)
                    .addHeader("Accept-Language", "sv-SE")
                    .method(request.getMethod(), body);
            }

            Request send = builder.build();

            // try-with-resources closes the response on exit, so the body has to be read inside
            // this block, which parseResponse does before it returns.
            try (Response executionResponse = httpClient.newCall(send).execute()) {
                ResponseBody responseBody = executionResponse.body();
                
                if (responseBody != null) {
                    UnifiedHttpResponse httpResponse = new UnifiedHttpResponse(
                        executionResponse.code(), 
                        responseBody, 
                        executionResponse.header("Content-Type") != null ? 
                            executionResponse.header("Content-Type") : ""
                    );
                    responseString = parseResponse(request, httpResponse);
                }
            } catch (final Exception e) {
                // Any failure while sending or reading leaves the result as ERROR
            }
            return responseString;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the body text only for a 2xx status whose Content-Type is not one of the listed
     * media types; every other case gives ERROR. The match is on the whole header, so image/png;
     * charset=x falls through to the text branch. Example: 204 with text/plain returns the empty
     * body, while 404 returns ERROR.
     */
    private String parseResponse(final UnifiedHttpRequest request, final UnifiedHttpResponse httpResponse) throws IOException {
        final String error = "ERROR";
        
        if (200 <= httpResponse.getStatusCode() && httpResponse.getStatusCode() <= 299) {
            // Binary media responses are not returned as text
            switch (httpResponse.getContentType()) {
                case "image/jpg":
                case "image/png":
                case "image/xml":
                case "audio/x-wav":
                case "image/svg+xml":
                case "audio/mp3":
                case "image/vd+xml":
                case "audio/mpeg":
                    return error;
                default:
                    // string() reads the whole body. An IOException here is caught in execute, and
                    // the result becomes ERROR.
                    return httpResponse.getBody().string();
            }
        } else {
            return error;
        }
    }

    /**
     * Sends grant_type, client_id and the stored refresh token to the refresh path, which execute
     * calls without a bearer header. ERROR or a blank token gives false. A body lacking
     * access_token or expires_in makes JSONObject throw, and that exception reaches the caller.
     * Only the access token and expiry are replaced; the refresh token stays as it was.
     */
    public final boolean refreshAccessToken() {
        try {
            String authTokenKey = "auth_token_key";
            String grantTypeKey = "grant_type";
            String clientIdKey = "client_id";
            String accessTokenKey = "access_token";
            String refreshTokenKey = "refresh_token";
            String responseResult = "ERROR";

            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new NameValuePair(grantTypeKey, refreshTokenKey));
            parameters.add(new NameValuePair(clientIdKey, "YOUR_CLIENT_ID"));
            parameters.add(new NameValuePair(refreshTokenKey, refreshToken));

            String response = this.post(this.refreshPath, parameters);

            boolean success;
            if (responseResult.equals(response)) {
                success = false;
            } else {
                JSONObject jsonObject = new JSONObject(response);
                String freshAccessToken = jsonObject.getString(accessTokenKey);
                
                if (StringsKt.isBlank(freshAccessToken)) {
                    success = false;
                } else {
                    this.accessToken = freshAccessToken;
                    Calendar cal = Calendar.getInstance();
                    // Example: expires_in 3600 at 10:00 gives an expiry of 11:00, so isTokenFresh
                    // stays true until 10:45.
                    cal.add(Calendar.SECOND, jsonObject.getInt("expires_in"));
                    
                    // Uses the same keys the constructor reads, so a client created later starts
                    // with this token. apply writes to disk asynchronously.
                    preferences.edit().putString("flutter." + authTokenKey, freshAccessToken)
                        .putLong(
                            "flutter.oauth_token_expires_at", 
                            cal.getTimeInMillis()
                        ).apply();
                    
                    this.tokenExpiry = cal;
                    success = true;
                }
            }

            return success;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Short-circuits, so a refresh is tried only when the token is blank or within 15 minutes of
     * expiry. Returns false when that refresh fails.
     */
    public final boolean ensureValidToken() { 
        return isTokenFresh() || refreshAccessToken(); 
    }

    /**
     * Any data passed here is serialized but never sent, since execute attaches no body to GET.
     */
    public final String get(String query, Object data) { 
        return execute(new UnifiedHttpRequest("GET", query, data)); 
    }

    public final String post(String query, Object data) { 
        return execute(new UnifiedHttpRequest("POST", query, data)); 
    }

    public final String delete(String query, Object data) { 
        return execute(new UnifiedHttpRequest("DELETE", query, data)); 
    }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked and the original throwable propagates
        // unchanged. T is inferred as RuntimeException at each call site, and callers write throw
        // rethrow(...) only so the compiler sees that branch end.
        throw (T) thrown;
    }
}
