/*
 * Holds a name and a value, with no setters, that UnifiedApiClient.execute turns into one JSON
 * member each when a request's data is a list of these. Equality and hashing both cover the name
 * and the value.
 */
package app.api;

import java.util.Objects;

public final class NameValuePair {

    private String name;
    private String value;

    public NameValuePair(final String name, final String value) {
        super();
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof NameValuePair)) {
            return false;
        } else {
            NameValuePair pair = (NameValuePair)other;
            if (!Objects.equals(this.name, pair.name)) {
                return false;
            } else {
                return Objects.equals(this.value, pair.value);
            }
        }
    }

    /**
     * Combines the two as name hash times 31 plus value hash. A null value counts as 0, but name
     * is dereferenced, so it must be non-null here.
     */
    public int hashCode() {
        int nameHash = this.name.hashCode();
        String currentValue = this.value;
        int valueHash;
        if (currentValue == null) {
            valueHash = 0;
        } else {
            valueHash = currentValue.hashCode();
        }

        return nameHash * 31 + valueHash;
    }

    public String toString() {
        return "BasicNameValuePair(name=" + this.name + ", value=" + this.value + ")";
    }
}
