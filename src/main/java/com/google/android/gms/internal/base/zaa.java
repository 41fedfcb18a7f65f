/*
 * Makes raw binder calls for a client proxy through a stored binder and interface descriptor. A
 * caller gets a parcel from F0, which already holds the descriptor token, writes its arguments,
 * then sends the parcel through a, b or c. Each of those recycles the data parcel, so it must not
 * be used after the call.
 */
package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zaa implements IInterface {
   private final IBinder a;
   private final String b;

   protected zaa(IBinder binder, String descriptor) {
      this.a = binder;
      this.b = descriptor;
   }

   protected final Parcel F0() {
      Parcel data = Parcel.obtain();
      data.writeInterfaceToken(this.b);
      return data;
   }

   /**
    * Returns the reply for the caller to read and recycle. The reply is recycled here only if a
    * runtime exception escapes.
    */
   protected final Parcel a(int code, Parcel data) throws RemoteException {
      Parcel reply = Parcel.obtain();

      Parcel result;
      try {
         this.a.transact(code, data, reply, 0);
         reply.readException();
         result = reply;
      } catch (RuntimeException e) {
         reply.recycle();
         throw e;
      } finally {
         data.recycle();
      }

      return result;
   }

   /**
    * Two-way call whose reply is only checked for a remote exception, then recycled.
    */
   protected final void b(int code, Parcel data) throws RemoteException {
      Parcel reply = Parcel.obtain();

      try {
         this.a.transact(code, data, reply, 0);
         reply.readException();
      } finally {
         data.recycle();
         reply.recycle();
      }

   }

   public IBinder asBinder() {
      return this.a;
   }

   // One-way call; a RemoteException is passed on without being declared.
   protected final void c(int code, Parcel data) {
      try {
         this.a.transact(code, data, null, 1);
      } catch (RemoteException e) {
         throw sneakyThrow(e);
      } finally {
         data.recycle();
      }

   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
