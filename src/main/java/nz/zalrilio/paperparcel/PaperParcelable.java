/*
 * Gives an implementing class Parcelable behaviour through its generated wrapper: writeToParcel
 * wraps the object through PaperParcels and writes the wrapper. Creator, given the implementing
 * class, asks PaperParcelMapping for the wrapper class, reads it back through that class's static
 * CREATOR found by reflection, and unwraps it.
 */
package nz.zalrilio.paperparcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Makes a class Parcelable through its generated wrapper: it writes itself as the wrapper, and its
 * Creator reads the wrapper back and unwraps it.
 */
public interface PaperParcelable extends Parcelable {
  @Override
  default int describeContents() {
    return 0;
  }

  @Override
  default void writeToParcel(Parcel dest, int flags) {
    PaperParcels.wrap(this).writeToParcel(dest, flags);
  }

  final class Creator<T> implements Parcelable.Creator<T> {
    private final Class<T> original;

    public Creator(Class<T> original) {
      this.original = original;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T createFromParcel(Parcel source) {
      Class wrapper = PaperParcelMapping.parcelableClassOf(original);
      try {
        Parcelable.Creator<?> creator = (Parcelable.Creator<?>) wrapper.getField("CREATOR").get(null);
        return PaperParcels.unwrap((TypedParcelable<T>) creator.createFromParcel(source));
      } catch (ReflectiveOperationException e) {
        // A wrapper without a reachable CREATOR field surfaces as an unchecked
        // IllegalStateException.
        throw new IllegalStateException("No CREATOR on " + wrapper, e);
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T[] newArray(int size) {
      return (T[]) PaperParcelMapping.fromOriginal(original).newArray(size);
    }
  }
}
