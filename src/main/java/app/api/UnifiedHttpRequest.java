/*
 * Value holder for one call's method, path and body data. UnifiedApiClient's get, post and delete
 * build it, and execute reads it. equals compares all three fields, using null-safe comparison for
 * each.
 */
package app.api;

import java.util.Objects;

public final class UnifiedHttpRequest {
    private final Object data;
    private final String method;
    private final String query;

    public UnifiedHttpRequest(final String method, final String query, final Object data) {
        super();
        this.method = method;
        this.query = query;
        this.data = data;
    }

    public final Object getData() {
        return this.data;
    }

    public final String getMethod() {
        return this.method;
    }

    public final String getQuery() {
        return this.query;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof UnifiedHttpRequest)) {
            return false;
        } else {
            UnifiedHttpRequest request = (UnifiedHttpRequest)other;
            if (!Objects.equals(this.method, request.method)) {
                return false;
            } else if (!Objects.equals(this.query, request.query)) {
                return false;
            } else {
                return Objects.equals(this.data, request.data);
            }
        }
    }

    /**
     * Chains the three hashes with 31. method and query are dereferenced and must be non-null,
     * while null data counts as 0. Example: hashes 1, 2 and 0 give (1*31+2)*31+0 = 1023.
     */
    public int hashCode() {
        int hash = this.method.hashCode();
        int queryHash = this.query.hashCode();
        Object obj = this.data;
        int dataHash = obj == null ? 0 : obj.hashCode();
        return (hash * 31 + queryHash) * 31 + dataHash;
    }

    public String toString() {
        return "UnifiedHttpRequest(method=" + method + ", query=" + query + ", data=" + data + ")";
    }
}
