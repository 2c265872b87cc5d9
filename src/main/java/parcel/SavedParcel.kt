package parcel

import android.os.Parcel
import android.os.Parcelable

/** The typed Parcelable that ApiHelpers.getParcelableCompat reads from a Bundle. */
class SavedParcel() : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<SavedParcel> {
        override fun createFromParcel(source: Parcel): SavedParcel = SavedParcel()

        override fun newArray(size: Int): Array<SavedParcel?> = arrayOfNulls(size)
    }
}
