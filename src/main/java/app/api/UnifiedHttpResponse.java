/*
 * Carries the status, open body and Content-Type of one OkHttp response from
 * UnifiedApiClient.execute to parseResponse. The body can be read only while execute's
 * try-with-resources block keeps the response open.
 */
package app.api;

import java.util.Objects;

import okhttp3.ResponseBody;

public final class UnifiedHttpResponse {
   /**
    * A live stream rather than the text. getBody().string() consumes it, so it can be read only
    * once.
    */
   private ResponseBody body;
   private String contentType;
   private int statusCode;

    public UnifiedHttpResponse(final int statusCode, final ResponseBody body, final String contentType) {
        super();
        this.statusCode = statusCode;
        this.body = body;
        this.contentType = contentType;
    }

    public final ResponseBody getBody() {
        return this.body;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof UnifiedHttpResponse)) {
            return false;
        } else {
            UnifiedHttpResponse response = (UnifiedHttpResponse)other;
            if (this.statusCode != response.statusCode) {
                return false;
            } else if (!Objects.equals(this.body, response.body)) {
                return false;
            } else {
                return Objects.equals(this.contentType, response.contentType);
            }
        }
    }

    public int hashCode() {
        // Dereferences body and contentType, so both must be non-null. execute only builds a
        // response with a non-null body, and it substitutes "" when the Content-Type header is
        // missing.
        return (this.statusCode * 31 + this.body.hashCode()) * 31 + this.contentType.hashCode();
    }

    public String toString() {
        return "UnifiedHttpResponse(statusCode=" + this.statusCode + ", body=" + this.body + ", contentType=" + this.contentType + ")";
    }
}
