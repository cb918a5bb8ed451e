/*
 * Registry that links MovableTextViewData and its Parcelable wrapper to one Delegator that wraps,
 * unwraps and allocates arrays. Both maps are filled once in the static initializer and only read
 * afterwards. fromOriginal and fromParcelable return null for unregistered classes.
 * parcelableClassOf pairs the two classes by finding the entry that holds the very same delegator.
 */
package nz.zalrilio.paperparcel;

import com.dratebex.smsquotes.views.MovableTextViewData;
import com.dratebex.smsquotes.views.MovableTextViewDataParcel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PaperParcelMapping {
  private static final Map<Class, PaperParcels.Delegator> FROM_ORIGINAL = new LinkedHashMap<>();

  private static final Map<Class, PaperParcels.Delegator> FROM_PARCELABLE = new LinkedHashMap<>();

  static {
    // One delegator serves lookups from both the original and the parcelable class
    PaperParcels.Delegator<MovableTextViewData, MovableTextViewDataParcel> delegator = new PaperParcels.Delegator<MovableTextViewData, MovableTextViewDataParcel>() {
      public MovableTextViewData unwrap(MovableTextViewDataParcel wrapper) {
        return wrapper.data;
      }

      public MovableTextViewDataParcel wrap(MovableTextViewData object) {
        return new MovableTextViewDataParcel(object);
      }

      public MovableTextViewData[] newArray(int size) {
        return new MovableTextViewData[size];
      }
    };
    FROM_ORIGINAL.put(MovableTextViewData.class, delegator);
    FROM_PARCELABLE.put(MovableTextViewDataParcel.class, delegator);
  }

  static PaperParcels.Delegator fromOriginal(Class original) {
    return FROM_ORIGINAL.get(original);
  }

  static PaperParcels.Delegator fromParcelable(Class parcelable) {
    return FROM_PARCELABLE.get(parcelable);
  }

  /**
   * The wrapper class that shares the original class's delegator.
   */
  static Class parcelableClassOf(Class original) {
    // Compares by reference, so pairing relies on both maps holding the same instance. An
    // unregistered original gets null from the map, matches no entry, and the method returns null.
    for (Map.Entry<Class, PaperParcels.Delegator> entry : FROM_PARCELABLE.entrySet()) {
      if (entry.getValue() == FROM_ORIGINAL.get(original)) {
        return entry.getKey();
      }
    }
    return null;
  }
}
