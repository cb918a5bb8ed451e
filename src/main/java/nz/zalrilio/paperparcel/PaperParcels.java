package nz.zalrilio.paperparcel;

/**
 * Wraps objects in their generated parcelables and unwraps them, through PaperParcelMapping.
 */
public final class PaperParcels {
  private PaperParcels() {
  }

  /**
   * Converts between an original class and its parcelable wrapper.
   */
  public interface Delegator<ORIG, PARCELABLE extends TypedParcelable<ORIG>> {
    ORIG unwrap(PARCELABLE parcelable);

    PARCELABLE wrap(ORIG original);

    ORIG[] newArray(int size);
  }

  @SuppressWarnings("unchecked")
  public static <T> TypedParcelable<T> wrap(T original) {
    return (TypedParcelable<T>) PaperParcelMapping.fromOriginal(original.getClass()).wrap(original);
  }

  @SuppressWarnings("unchecked")
  public static <T> T unwrap(TypedParcelable<T> parcelable) {
    return (T) PaperParcelMapping.fromParcelable(parcelable.getClass()).unwrap(parcelable);
  }
}
