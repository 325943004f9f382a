/*
 * Value type wrapping a required name: the constructor rejects null, and equality and hash code
 * both depend only on the name, so instances with equal names act as the same map key.
 */
package encoding;

public final class Encoding {
    public final String name;

    public Encoding(String str) {
        if (str != null) {
            this.name = str;
        } else {
            throw new NullPointerException("name is null");
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Encoding)) {
            return false;
        }
        Encoding encoding = (Encoding) obj;
        return this.name.equals(encoding.name);
    }

    @Override
    public final int hashCode() {
        return this.name.hashCode() ^ 1000003;
    }

    @Override
    public final String toString() {
        return new StringBuilder("Encoding{name=\"").append(this.name).append("\"}").toString();
    }
}
