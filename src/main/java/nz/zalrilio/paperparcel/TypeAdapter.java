package nz.zalrilio.paperparcel;

/**
 * Marks a class that TypeAdapters can name for values of type T.
 */
public interface TypeAdapter<T> {
}
