/*
 * Extends Robolectric's account manager shadow so that add-account and auth-token requests reach
 * the app's own authenticator service. Each request makes a SystemFuture and runs the
 * authenticator call on a new background thread through onBinderThread. The authenticator answers
 * through a Response, which starts the screen it asks for, stores the token with setAuthToken, or
 * fails the future. Tokens already stored are answered at once, without the authenticator. Binding
 * is forced onto the main looper, and getResult refuses to wait on the main thread, so tests wait
 * from another thread or idle the main looper.
 */
package com.fenvelin.apps.belveria;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the part of Android's account system that Robolectric's ShadowAccountManager leaves
 * out. On a device, AccountManager asks the app's authenticator (the service that the manifest
 * declares for android.accounts.AccountAuthenticator) to add an account or to give an auth token,
 * on a binder thread, starts the screen that it answers with (KEY_INTENT) from the calling activity,
 * and keeps the token that it returns. Robolectric only keeps a pending future; this shadow does what
 * the system does. Use it with {@code @Config(shadows = ShadowSystemAccountManager.class)}.
 */
@Implements(AccountManager.class)
public class ShadowSystemAccountManager extends ShadowAccountManager {

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
			Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		// Returned before the authenticator answers; the caller waits on it or gets the callback.
		SystemFuture future = new SystemFuture(callback, handler);
		Bundle options = callerOptions(addAccountOptions);
		// No account or token type is given here, so this Response never stores a token; it only
		// passes the result on.
		Response response = new Response(future, activity, null, null);
		onBinderThread(future, () -> authenticator(accountType).addAccount(response, accountType, authTokenType, requiredFeatures, options));
		return future;
	}

	/**
	 * Both token overloads share systemGetAuthToken. The one without an activity cannot start a
	 * screen, so an answer carrying KEY_INTENT ends its future with that bundle instead.
	 */
	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		return systemGetAuthToken(account, authTokenType, options, activity, callback, handler);
	}

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, boolean notifyAuthFailure,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		return systemGetAuthToken(account, authTokenType, options, null, callback, handler);
	}

	@Implementation
	@Override
	protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
		try {
			// With a token already kept, the future is done at once, so getResult returns without
			// waiting even on the main thread.
			return systemGetAuthToken(account, authTokenType, null, null, null, null).getResult().getString(AccountManager.KEY_AUTHTOKEN);
		} catch (OperationCanceledException | java.io.IOException | AuthenticatorException e) {
			// The system throws these; the shadowed method cannot, so it answers no token.
			return null;
		}
	}

	/**
	 * As AccountManager does: with no account of the type, the account is added from the activity
	 * (the authenticator's screen), then its token is asked for; with one account, its token.
	 */
	@Implementation
	protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
			Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
		SystemFuture future = new SystemFuture(callback, handler);
		// The whole choice runs on the background thread because it waits on nested futures, and
		// getResult refuses to wait on the main thread.
		onBinderThread(future, () -> {
			Account[] accounts = getAccountsByType(accountType);
			Account account;
			Bundle options = getAuthTokenOptions;
			// One account gives its token. None with an activity adds one, then asks its token.
			// None without an activity, or two or more, fail.
			if (accounts.length == 1) {
				account = accounts[0];
			} else if (accounts.length == 0 && activity != null) {
				// The nested authenticator call runs on yet another thread; this one waits up to
				// 60 seconds for the account screen and the answer.
				Bundle added = addAccount(accountType, authTokenType, features, addAccountOptions, activity, null, null).getResult();
				account = new Account(added.getString(AccountManager.KEY_ACCOUNT_NAME), added.getString(AccountManager.KEY_ACCOUNT_TYPE));
				// After an add, the token is asked for without the caller's token options, with
				// only what callerOptions adds.
				options = null;
			} else {
				throw new AuthenticatorException(accounts.length == 0 ? "no account" : "choosing among accounts is not stood in for");
			}
			// A cancellation from the inner getResult is not an AuthenticatorException, so
			// onBinderThread wraps it.
			future.set(systemGetAuthToken(account, authTokenType, options, activity, null, null).getResult());
		});
		return future;
	}

	/** The system answers a kept token itself; else it asks the authenticator and keeps what it gives. */
	private SystemFuture systemGetAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		SystemFuture future = new SystemFuture(callback, handler);
		// Read from the tokens ShadowAccountManager keeps; null or empty means the authenticator
		// is asked.
		String kept = peekAuthToken(account, authTokenType);
		if (!TextUtils.isEmpty(kept)) {
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, kept);
			// The future ends here, so its callback is posted at once and getResult never waits.
			future.set(result);
			return future;
		}
		Bundle loginOptions = callerOptions(options);
		Response response = new Response(future, activity, account, authTokenType);
		onBinderThread(future, () -> authenticator(account.type).getAuthToken(response, account, authTokenType, loginOptions));
		return future;
	}

	/** What AccountManager adds to the options on the caller's side. */
	private static Bundle callerOptions(Bundle options) {
		// Builds a new Bundle, so the caller's bundle is left unchanged; any package, uid or pid
		// keys it already had are overwritten.
		Bundle copy = new Bundle();
		if (options != null) copy.putAll(options);
		copy.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName());
		copy.putInt(AccountManager.KEY_CALLER_UID, android.os.Process.myUid());
		copy.putInt(AccountManager.KEY_CALLER_PID, android.os.Process.myPid());
		return copy;
	}

	/**
	 * Binds the authenticator service that the manifest declares for the account type (services
	 * are created on the main thread).
	 */
	private static IAccountAuthenticator authenticator(String accountType) throws Exception {
		// On the main thread this binds directly: posting and then waiting there would block the
		// very looper that must run the task.
		if (Looper.myLooper() == Looper.getMainLooper()) return bindAuthenticator(accountType);
		java.util.concurrent.FutureTask<IAccountAuthenticator> bind = new java.util.concurrent.FutureTask<>(() -> bindAuthenticator(accountType));
		new Handler(Looper.getMainLooper()).post(bind);
		// The posted task runs only when the main looper processes its queue. A 60-second timeout
		// throws TimeoutException, which onBinderThread turns into an AuthenticatorException.
		return bind.get(60, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	private static IAccountAuthenticator bindAuthenticator(String accountType) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The service is resolved by the authenticator action within the app's package alone; the
		// account type is used only in the error message.
		Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA);
		if (info == null) throw new AuthenticatorException("no authenticator for " + accountType);
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// setupService creates the service and runs its onCreate, so every bind uses a new service
		// instance.
		Service service = Robolectric.setupService((Class<? extends Service>) Class.forName(info.serviceInfo.name));
		return IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
	}

	/**
	 * Like Runnable, but it may throw checked exceptions, which onBinderThread turns into a failed
	 * future.
	 */
	private interface Call {
		void run() throws Exception;
	}

	private static void onBinderThread(SystemFuture future, Call call) {
		// One new thread per call, and nothing joins it: the future is the only link to how the
		// call ended.
		new Thread(() -> {
			try {
				call.run();
			} catch (Exception e) {
				// An AuthenticatorException passes through unchanged; anything else, even
				// OperationCanceledException, is wrapped, so isCancelled then reports false.
				future.fail(e instanceof AuthenticatorException ? e : new AuthenticatorException(e));
			}
		}, "binder-authenticator").start();
	}

	/** The system's answer to the authenticator: shows its screen, keeps its token, or ends the request. */
	private class Response extends IAccountAuthenticatorResponse.Stub {
		/**
		 * The account and authTokenType are null for addAccount, which keeps Response from storing
		 * a token.
		 */
		private final SystemFuture future;
		private final Activity activity;
		private final Account account;
		private final String authTokenType;

		Response(SystemFuture future, Activity activity, Account account, String authTokenType) {
			this.future = future;
			this.activity = activity;
			this.account = account;
			this.authTokenType = authTokenType;
		}

		@Override
		public void onResult(Bundle result) {
			// When there is a screen and an activity, the screen is started on the main thread and
			// the future stays open until a later onResult without an intent, or onError.
			Intent screen = result.getParcelable(AccountManager.KEY_INTENT);
			if (screen != null && activity != null) {
				new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(screen));
				return;
			}
			String token = result.getString(AccountManager.KEY_AUTHTOKEN);
			// A token is stored only for token requests and only when it is non-empty, so the next
			// systemGetAuthToken answers from the store.
			if (account != null && !TextUtils.isEmpty(token)) setAuthToken(account, authTokenType, token);
			future.set(result);
		}

		/**
		 * Does nothing; the future stays open.
		 */
		@Override
		public void onRequestContinued() {
		}

		@Override
		public void onError(int errorCode, String errorMessage) {
			// ERROR_CODE_CANCELED becomes OperationCanceledException, which makes isCancelled
			// true; any other code becomes an AuthenticatorException carrying the message.
			future.fail(errorCode == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(errorMessage) : new AuthenticatorException(errorMessage));
		}
	}

	/** A request's future: its callback runs on the handler (the main thread by default) once it ends. */
	private static final class SystemFuture implements AccountManagerFuture<Bundle> {
		private final AccountManagerCallback<Bundle> callback;
		private final Handler handler;
		/**
		 * result, error and done are written under this object's monitor, and done turns true only
		 * once.
		 */
		private Bundle result;
		private Exception error;
		private boolean done;

		SystemFuture(AccountManagerCallback<Bundle> callback, Handler handler) {
			this.callback = callback;
			this.handler = handler;
		}

		void set(Bundle result) {
			end(result, null);
		}

		void fail(Exception error) {
			end(null, error);
		}

		private void end(Bundle result, Exception error) {
			synchronized (this) {
				// Only the first ending counts. For example, cancel after a result leaves that
				// result in place.
				if (done) return;
				this.result = result;
				this.error = error;
				done = true;
				notifyAll();
			}
			// The callback is posted outside the lock and by default on the main looper, so it
			// runs only when that looper is idled.
			if (callback != null) (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.run(this));
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Returns true even when the future was already done, in which case nothing changes.
			fail(new OperationCanceledException());
			return true;
		}

		@Override
		public boolean isCancelled() {
			// True only after cancel or an ERROR_CODE_CANCELED error; a timeout in getResult
			// throws but sets no error.
			return error instanceof OperationCanceledException;
		}

		@Override
		public synchronized boolean isDone() {
			return done;
		}

		@Override
		public Bundle getResult() throws OperationCanceledException, java.io.IOException, AuthenticatorException {
			return getResult(60, TimeUnit.SECONDS);
		}

		@Override
		public synchronized Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, java.io.IOException, AuthenticatorException {
			// The deadline is fixed once, and each pass waits only for the time left. For a
			// 60-second timeout woken after 20 seconds, left is about 40000 ms.
			long end = System.currentTimeMillis() + unit.toMillis(timeout);
			while (!done) {
				// Checked only while the future is not done, so a finished future can be read on
				// the main thread.
				if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("calling this from the main thread can lead to deadlock");
				long left = end - System.currentTimeMillis();
				// A timeout does not end the future: a later answer still sets it and posts the
				// callback.
				if (left <= 0) throw new OperationCanceledException("timed out");
				try {
					wait(left);
				} catch (InterruptedException e) {
					throw new OperationCanceledException(e);
				}
			}
			// Errors are rethrown by kind; any other exception reaches the caller wrapped in an
			// AuthenticatorException.
			if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
			if (error instanceof AuthenticatorException) throw (AuthenticatorException) error;
			if (error != null) throw new AuthenticatorException(error);
			return result;
		}
	}
}
