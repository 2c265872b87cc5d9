/*
 * Decodes incoming Binder transactions for several callback interfaces, choosing a layout by the
 * kind fixed at construction. Kinds 0, 1 and 2 pass the parcel to subclass hooks, kind 3 unpacks a
 * Status and a RemoteResult and completes the callback of a TaskResultReceiver, and any other kind
 * consumes a fixed payload per code and acknowledges it with a no-exception reply. Every layout
 * lets Binder try codes above LAST_CALL_TRANSACTION and enforces the interface token on the rest.
 * checkParcelFullyRead rejects payloads that carry unread trailing bytes.
 */
package app.renverio.rpc

import android.os.BadParcelableException
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status

import com.google.android.gms.common.api.internal.TaskUtil
import gms.HintResultReceiver
import gms.RemoteResult
import gms.TaskResultReceiver

abstract class RemoteStub(val kind: Int) : Binder(), IInterface {

    /**
     * Registering the descriptor through attachInterface is what makes interfaceDescriptor return
     * it, so enforceInterface in onTransact compares the caller's token against this value.
     */
    constructor(kind: Int, descriptor: String) : this(kind) {
        attachInterface(this, descriptor)
    }

    // kind selects the transaction layout handled by this stub
    @Throws(RemoteException::class)
    final override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Each branch forwards system codes (above LAST_CALL_TRANSACTION) to Binder first
        // and checks the interface token for every other code before reading any payload.
        when (kind) {
            0 -> {
                if (code > IBinder.LAST_CALL_TRANSACTION) {
                    // When Binder does not recognise a system code, kind 0 still hands it to
                    // handleTransaction, so subclasses see both ranges.
                    if (super.onTransact(code, data, reply, flags)) return true
                } else {
                    data.enforceInterface(interfaceDescriptor)
                }
                return handleTransaction(code, data, reply)
            }
            1 -> {
                var handled = false
                if (code > IBinder.LAST_CALL_TRANSACTION) {
                    handled = super.onTransact(code, data, reply, flags)
                } else {
                    data.enforceInterface(interfaceDescriptor)
                }
                // Kind 1 passes no reply parcel, so its hook cannot write results back; it also
                // receives system codes that Binder did not handle.
                return if (handled) true else handleSpecialTransaction(data, code)
            }
            2 -> {
                if (code > IBinder.LAST_CALL_TRANSACTION) {
                    if (super.onTransact(code, data, reply, flags)) return true
                } else {
                    data.enforceInterface(interfaceDescriptor)
                }
                // onTransactExtra defaults to false, so a kind 2 stub rejects every call unless a
                // subclass overrides it.
                return onTransactExtra(code, data, reply)
            }
            3 -> {
                var handled = false
                if (code > IBinder.LAST_CALL_TRANSACTION) {
                    handled = super.onTransact(code, data, reply, flags)
                } else {
                    data.enforceInterface(interfaceDescriptor)
                }
                if (handled) return true

                var handledCode = true
                // Kind 3 assumes the stub is a TaskResultReceiver; any other subclass with kind 3
                // fails with ClassCastException.
                val wrapper = this as TaskResultReceiver
                val callback = wrapper.callback
                when (code) {
                    1 -> {
                        // readTypedObject returns null when the sender wrote a null marker;
                        // emailInfo may pass on as null, while a null status fails at the !! below
                        // with NullPointerException.
                        val status = data.readTypedObject(Status.CREATOR)
                        val emailInfo = data.readTypedObject(RemoteResult.CREATOR)
                        checkParcelFullyRead(data)
                        // The call completes the task with emailInfo on a successful status and
                        // otherwise fails it with an ApiException built from the status.
                        TaskUtil.setResultOrApiException(status!!, emailInfo, callback)
                    }
                    2 -> {
                        data.readTypedObject(Status.CREATOR)
                        data.readTypedObject(RemoteResult.CREATOR)
                        checkParcelFullyRead(data)
                        // Codes 2 to 5 read and validate the same two-object payload before
                        // throwing, so a malformed parcel raises BadParcelableException first.
                        throw UnsupportedOperationException()
                    }
                    3 -> {
                        data.readTypedObject(Status.CREATOR)
                        data.readTypedObject(RemoteResult.CREATOR)
                        checkParcelFullyRead(data)
                        throw UnsupportedOperationException()
                    }
                    4 -> {
                        data.readTypedObject(Status.CREATOR)
                        data.readTypedObject(RemoteResult.CREATOR)
                        checkParcelFullyRead(data)
                        throw UnsupportedOperationException()
                    }
                    5 -> {
                        data.readTypedObject(Status.CREATOR)
                        data.readTypedObject(RemoteResult.CREATOR)
                        checkParcelFullyRead(data)
                        throw UnsupportedOperationException()
                    }
                    else -> handledCode = false
                }
                // An unknown code returns false so Binder treats the call as unrecognised; kind 3
                // never writes into reply.
                if (!handledCode) return false
                return true
            }
            else -> {
                if (code > IBinder.LAST_CALL_TRANSACTION) {
                    if (super.onTransact(code, data, reply, flags)) return true
                } else {
                    data.enforceInterface(interfaceDescriptor)
                }
                // Recognised codes return true and then write the no-exception header, so reply
                // must be non-null for them; every payload except code 8 is read only to be
                // validated and dropped.
                return when (code) {
                    3 -> {
                        data.readTypedObject(RemoteResult.CREATOR)
                        data.readTypedObject(RemoteResult.CREATOR)
                        checkParcelFullyRead(data)
                        true
                    }
                    4 -> {
                        data.readTypedObject(Status.CREATOR)
                        checkParcelFullyRead(data)
                        true
                    }
                    6 -> {
                        data.readTypedObject(Status.CREATOR)
                        checkParcelFullyRead(data)
                        true
                    }
                    7 -> {
                        data.readTypedObject(Status.CREATOR)
                        data.readTypedObject(GoogleSignInAccount.CREATOR)
                        checkParcelFullyRead(data)
                        true
                    }
                    8 -> {
                        val hints = data.readTypedObject(RemoteResult.CREATOR)
                        checkParcelFullyRead(data)
                        // Code 8 assumes the stub is a HintResultReceiver and hands the result to its
                        // handler thread instead of processing on the binder thread.
                        val wrapper = this as HintResultReceiver
                        // hints may be null if the sender wrote a null marker; it is captured and
                        // delivered as is.
                        wrapper.handler.post { wrapper.onHints(hints) }
                        true
                    }
                    9 -> {
                        data.readTypedObject(RemoteResult.CREATOR)
                        checkParcelFullyRead(data)
                        true
                    }
                    else -> false
                }.also { if (it) reply!!.writeNoException() }
            }
        }
    }

    /**
     * Receives kind 0 calls; its return value becomes the result of onTransact.
     */
    abstract fun handleTransaction(code: Int, data: Parcel, reply: Parcel?): Boolean
    abstract fun handleSpecialTransaction(data: Parcel, code: Int): Boolean
    open fun onTransactExtra(code: Int, data: Parcel, reply: Parcel?): Boolean = false
    final override fun asBinder(): IBinder = this

    companion object {
        @JvmStatic
        fun checkParcelFullyRead(parcel: Parcel) {
            // dataAvail is the number of bytes between the read position and the end; with 8 bytes
            // left the message reads "unread size: 8".
            val remaining = parcel.dataAvail()
            if (remaining > 0) {
                throw BadParcelableException("Parcel data not fully consumed, unread size: $remaining")
            }
        }
    }
}
