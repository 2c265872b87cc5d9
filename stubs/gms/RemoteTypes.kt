// Stand-ins for the Play services parcel results and callback holders that RemoteStub decodes;
// the services that send them can't be had here. One parcelable keeps each result's fields as
// a Bundle, written and read back as it came.
package gms

import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.tasks.TaskCompletionSource

class RemoteResult(val fields: Bundle?) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(fields)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RemoteResult> {
            override fun createFromParcel(source: Parcel) = RemoteResult(source.readBundle(RemoteResult::class.java.classLoader))
            override fun newArray(size: Int) = arrayOfNulls<RemoteResult>(size)
        }
    }
}

// A stub whose result completes a task (RemoteStub kind 3).
interface TaskResultReceiver {
    val callback: TaskCompletionSource<RemoteResult?>
}

// A stub that takes its hints on its own handler thread (RemoteStub default kind, code 8).
interface HintResultReceiver {
    val handler: Handler
    fun onHints(hints: RemoteResult?)
}
