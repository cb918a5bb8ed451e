package nz.zalrilio.paperparcel;

import android.os.Parcelable;

/**
 * A generated Parcelable wrapper that carries one object of type T.
 */
public interface TypedParcelable<T> extends Parcelable {
}
