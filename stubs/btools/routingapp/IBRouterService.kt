package btools.routingapp

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException

/**
 * Stand-in for the BRouter app's AIDL interface (`btools.routingapp.IBRouterService`, served by
 * another app that isn't installed here), written the way the AIDL compiler generates it: the
 * interface, its [Stub] with [Stub.asInterface], and a proxy that calls across the binder. Only the
 * one call the app makes is declared. With no BRouter app on the device nothing binds, and the
 * planner's own fallbacks (the web routers, then a straight line) run.
 */
interface IBRouterService : IInterface {

    /** Routes with the given appservlet parameters; returns the track (GeoJSON or GPX) or an error text. */
    @Throws(RemoteException::class)
    fun getTrackFromParams(params: Bundle?): String?

    /** Local-side base class a service implements; [asInterface] wraps a remote binder. */
    abstract class Stub : Binder(), IBRouterService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == TRANSACTION_getTrackFromParams) {
                data.enforceInterface(DESCRIPTOR)
                val params = if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null
                val result = getTrackFromParams(params)
                reply?.writeNoException()
                reply?.writeString(result)
                return true
            }
            return super.onTransact(code, data, reply, flags)
        }

        /** Calls a service in another process through its binder. */
        private class Proxy(private val remote: IBinder) : IBRouterService {
            override fun asBinder(): IBinder = remote

            override fun getTrackFromParams(params: Bundle?): String? {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    if (params != null) {
                        data.writeInt(1)
                        params.writeToParcel(data, 0)
                    } else {
                        data.writeInt(0)
                    }
                    remote.transact(TRANSACTION_getTrackFromParams, data, reply, 0)
                    reply.readException()
                    return reply.readString()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }

        companion object {
            const val DESCRIPTOR = "btools.routingapp.IBRouterService"
            const val TRANSACTION_getTrackFromParams = IBinder.FIRST_CALL_TRANSACTION

            /** The local object when [obj] lives in this process, else a proxy to it; null for null. */
            @JvmStatic
            fun asInterface(obj: IBinder?): IBRouterService? {
                if (obj == null) return null
                val local = obj.queryLocalInterface(DESCRIPTOR)
                return local as? IBRouterService ?: Proxy(obj)
            }
        }
    }
}
