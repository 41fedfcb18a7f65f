/*
 * Lists, creates, renames, removes and switches Android users, reaching hidden UserManager,
 * Settings.Secure and ActivityManager methods by reflection. It also keeps an encrypted switch PIN
 * in secure settings. init must run first: it resolves the reflected members and sets
 * mInitialized. Each user operation returns early, or gives an empty list, while that flag is
 * false. Failures are logged and swallowed rather than thrown. switchUser records the target id
 * under user 0, and maybeSwitchUser later reads it back to restore that user.
 */
package com.telvitor.storage;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import com.telvitor.dashlinq.App;
import com.telvitor.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import se.simbio.encryption.Encryption;

public final class MultiuserManager {
   final private static String TAG = MultiuserManager.class.getSimpleName();
   final private static String KEY_PIN = "switch_pin";
   final private static String KEY_ACTIVE_USER = "active_user";

   private static MultiuserManager sMultiuserManager;

   private UserManager mUserManager;
   private Method mGetUsersMethod;
   private Method mIsAdminUserMethod;
   private Method mGetUserHandleMethod;
   private Method mSetUserNameMethod;
   private Method mCreateUserMethod;
   private Method mRemoveUser;
   private Field mFieldId;
   private Field mFieldName;
   private Method mIsUserAdminMethod;
   private Method mPutStringForUserMethod;
   private Method putIntForUser;
   /**
    * False until init resolves every member. If any lookup fails, it stays false, even though the
    * members found before the failure remain set.
    */
   private boolean mInitialized;

   /**
    * An immutable snapshot of one user, taken when readUsers ran; isActive means it was the
    * calling user at that moment.
    */
   public static class User {
      private final int mId;
      private final String mName;
      private final boolean mIsActive;
      private final boolean mIsAdmin;

      public User(int id, String name, boolean active, boolean isAdmin) {
         mId = id;
         mName = name;
         mIsActive = active;
         mIsAdmin = isAdmin;
      }

      public int getId() {
         return mId;
      }

      public String getName() {
         return mName;
      }

      public boolean isActive() {
         return mIsActive;
      }

      public boolean isAdmin() {
         return mIsAdmin;
      }
   }

   private MultiuserManager() {

   }

   /**
    * Both setPin and getPin go through this, so a stored PIN decrypts only under the same package
    * name and Build.ID it was encrypted with.
    */
   private static Encryption getEncryption() {
      return Encryption.getDefault(App.get().getPackageName(), Build.ID, new byte[16]);
   }

   /**
    * Synchronized lazy creation; the instance is not usable for user operations until init has run
    * on it.
    */
   public static synchronized MultiuserManager getInstance() {
      if (sMultiuserManager == null)
         sMultiuserManager = new MultiuserManager();

      return sMultiuserManager;
   }

   /**
    * The calling user's handle is read once and compared with each UserInfo id to mark the active
    * user. Admin status is queried for each id. An exception partway through stops the loop and
    * returns the users read so far.
    */
   private List<User> readUsers() {
      final List<User> result = new ArrayList<>();
      if (!mInitialized)
         return result;

      try {
            int userId = (int)mGetUserHandleMethod.invoke(mUserManager);
          Object users = mGetUsersMethod.invoke(mUserManager);
         if (users instanceof List) {
            for (Object user : (List) users) {
               Integer id = (Integer) mFieldId.get(user);
               String name = (String) mFieldName.get(user);
               // id is unboxed for the comparison with the int handle.
               boolean active = id == userId;
               boolean admin = (boolean)mIsUserAdminMethod.invoke(mUserManager, id);
               User ub = new User(id, name, active, admin);
               result.add(ub);
            }
         }
      } catch (Exception e) {
         Logger.d(TAG, "Can't read users: " + e.getMessage());
      }
      return result;
   }

   public void createUser(String userName) {
      if (!mInitialized)
         return;
      try {
         // Passes 0 as the flags argument of createUser.
         mCreateUserMethod.invoke(mUserManager, userName, 0);
      } catch (Exception e) {
         Logger.d(TAG, "Can't create user: " + e.getMessage());
      }
   }

   public void editUser(User user, String newUserName) {
      if (!mInitialized)
         return;
      try {
         mSetUserNameMethod.invoke(mUserManager, user.getId(), newUserName);
      } catch (Exception e) {
         Logger.d(TAG, "Can't edit user: " + e.getMessage());
      }
   }

   /**
    * Returns null when reading or decrypting the setting throws; the PIN is read for the calling
    * user.
    */
   public String getPin() {
      try {
         String pin = android.provider.Settings.Secure.getString(App.get().getContentResolver(), KEY_PIN);
         return getEncryption().decrypt(pin);
      } catch (Exception e) {
         Logger.e(TAG, "getPin() FAILED: " + e.getMessage());
      }
      return null;
   }

   public List<User> getUsers() {
      return readUsers();
   }

   public void init() {
      mUserManager = (UserManager) App.get().getSystemService(Context.USER_SERVICE);
      Class<?> clazz;
      try {
         mGetUsersMethod = UserManager.class.getMethod("getUsers");
         mSetUserNameMethod = UserManager.class.getMethod("setUserName", int.class, String.class);
         mCreateUserMethod = UserManager.class.getMethod("createUser", String.class, int.class);
         mRemoveUser = UserManager.class.getMethod("removeUser", int.class);
         mIsAdminUserMethod = UserManager.class.getMethod("isAdminUser");
         mIsUserAdminMethod = UserManager.class.getMethod("isUserAdmin", int.class);
         mGetUserHandleMethod = UserManager.class.getMethod("getUserHandle");
         // Settings.Secure methods that take an explicit user id, so a value can be written for a
         // user other than the calling one.
         mPutStringForUserMethod = android.provider.Settings.Secure.class.getMethod("putStringForUser",
            new Class[]{ContentResolver.class, String.class, String.class, Integer.TYPE});
         putIntForUser = android.provider.Settings.Secure.class.getMethod("putIntForUser",
            new Class[]{ContentResolver.class, String.class, Integer.TYPE, Integer.TYPE});
         // UserInfo is not public API, so its id and name fields are read reflectively from each
         // element that getUsers returns.
         clazz = Class.forName("android.content.pm.UserInfo");
         mFieldId = clazz.getDeclaredField("id");
         mFieldName = clazz.getDeclaredField("name");
         mInitialized = true;
      } catch (Exception e) {
         mInitialized = false;
         Logger.e(TAG, "Error initializing MultiuserManager: " + e.getMessage());
      }
   }

   public boolean isAdmin() {
      if (!mInitialized)
         return false;
      try {
         return (boolean) mIsAdminUserMethod.invoke(mUserManager);
      } catch (Exception e) {
         Logger.d(TAG, "Can't get admin: " + e.getMessage());
      }
      return false;
   }

   /**
    * Only an admin user acts here. Settings.Secure.getInt without a default throws when
    * "active_user" has never been written, and the catch turns that into no switch.
    */
   public void maybeSwitchUser() {
      if (!mInitialized)
         return;
      try {
         if (isAdmin()) {
            int activeUserId = android.provider.Settings.Secure.getInt(App.get().getContentResolver(), KEY_ACTIVE_USER);
             int currentUserId = (int)mGetUserHandleMethod.invoke(mUserManager);

             Logger.d(TAG, "activeUser=" + activeUserId + ", currentUser=" + currentUserId);
             if (activeUserId != currentUserId) {
               switchUser(activeUserId);
            }
         }
      } catch (Exception e) {
         //skip;
      }
   }

   public void removePin() {
      // Writes an empty string for the calling user only, while setPin can write for any user.
      Settings.Secure.putString(App.get().getContentResolver(), KEY_PIN, "");
   }

   public void removeUser(User user) {
      if (!mInitialized)
         return;
      try {
         mRemoveUser.invoke(mUserManager, user.getId());
      } catch (Exception e) {
         Logger.d(TAG, "Can't remove user: " + e.getMessage());
      }
   }

   /**
    * Does not check mInitialized. If init has not resolved mPutStringForUserMethod, the exception
    * is caught and logged like any other failure.
    */
   public void setPin(String pin, User user) {
      try {
         pin = getEncryption().encrypt(pin);
         mPutStringForUserMethod.invoke(null, App.get().getContentResolver(), KEY_PIN, pin, user.getId());
      } catch (Exception e) {
         Logger.e(TAG, "setPin() FAILED: " + e.getMessage());
      }
   }

   public void switchUser(User user) {
      switchUser(user.getId());
   }

   /**
    * The target id is stored in "active_user" for user 0 before the switch is requested, so
    * maybeSwitchUser finds it on a later run. The stored id is kept even if the switch call then
    * fails.
    */
   private void switchUser(int userId) {
      if (!mInitialized)
         return;
      try {
          Method getService = ActivityManager.class.getMethod("getService");
          Object iActivityManager = getService.invoke(null);
          putIntForUser.invoke(null, App.get().getContentResolver(), KEY_ACTIVE_USER, userId, 0);
          Class<?> iActivityManagerClass = iActivityManager.getClass();
          Method switchUser = iActivityManagerClass.getMethod("switchUser", int.class);
          switchUser.invoke(iActivityManager, userId);
      } catch (Exception e) {
         Logger.d(TAG, "Can't switch user: " + e.getMessage());
      }
   }
}
