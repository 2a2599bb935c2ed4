/*
 * Singleton that wraps the Android AccountManager for one configured account type. It finds the
 * single account, reads its user data, removes it, and obtains or invalidates its auth token.
 * setAccountType must be called before any lookup, or every lookup fails. The resolved account and
 * the last accepted token are cached in _account and _authToken, shared by the synchronous and
 * asynchronous paths, and cleared by invalidation or removal. Asynchronous outcomes reach
 * listeners through warnSuccess and warnError with the request ids below. A success bundle holds
 * the caller request under "caller_request" and, for tokens, the token under "authtoken".
 */
package com.fenvelin.libs.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.BaseDataManager;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.exceptions.GLVExceptionWithCallerRequest;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.ssoclient.entities.Users;

/**
 * Permet de faire des appels à SityAccount. L'obtention du jeton d'authentification va gérer automatiquement
 * l'authentification, y compris l'affichage requis des activities. <b>Seule l'activité courante va recevoir l'appel d'affichage du login d'un utilisateur.</b>
 * <br/> ATTENTION - il s'agit d'un Singleton
 *
 */
public class GLVSityAccountDataManager extends BaseDataManager {
	/**
	 * Private so that instance() is the only way to obtain the manager.
	 */
	private GLVSityAccountDataManager() {
	}

	/**
	 * Request id qui permet de surveiller l'obtention du jeton d'authentification
	 */
	final public static int REQUEST_GET_AUTH_TOKEN = 1000;
	
	/**
	 * Request id qui permet de surveiller l'invalidation du jeton d'authentification
	 */
	final public static int REQUEST_INVALIDATE_TOKEN = REQUEST_GET_AUTH_TOKEN + 1;
	
	/**
	 * Request id qui permet de surveiller la suppression de comptes
	 */
	final public static int REQUEST_REMOVE_ACCOUNT = REQUEST_GET_AUTH_TOKEN + 2;
	
	
	
	/**
	 * Last token accepted from the AccountManager. While it is non-null, both getAuthToken
	 * variants return it without asking again.
	 */
	private String _authToken = null;
	/**
	 * Resolved by the first token request and reused afterwards. Until it is set,
	 * invalidateAuthToken never reaches the AccountManager.
	 */
	private Account _account = null;
	/**
	 * Sent as the "companyPlatform" option with every asynchronous token request.
	 */
	private String _companyPlatform = "android";
	private String _accountType = null;
	/**
	 * Identifiant du type de compte. Doit être déclaré un auth token dans l'appli. <strong>Obligatoire</strong>.
	 * @return
	 */

	public String getAccountType() {
		// An unset type fails here. Callers going through getAccounts receive it wrapped in
		// GLVSityAccountException instead.
		if(_accountType == null) throw new IllegalStateException("Account type not set");
		
		return _accountType;
	}
	
	/**
	 * Identifiant du type de compte. Doit être déclaré un auth token dans l'appli. <strong>Obligatoire</strong>.
	 * @param accountType
	 */
	public void setAccountType(String accountType) {
		_accountType = accountType;
	}

	/**
	 * Valeur transmise dans les options de demande de jeton pour spécifier le type d'appli
	 * @param companyPlatform
	 */
	public void setCompanyPlatform(String companyPlatform) {
		_companyPlatform = companyPlatform;
	}
	
	@Override
	public String getDataManagerName() {
		return "GLVSityAccountDataManager";
	}
	
	private static GLVSityAccountDataManager __instance = null;
	/**
	 * Synchronized so that concurrent first calls cannot create two instances. The instance then
	 * lives for the whole process.
	 */
	synchronized public static GLVSityAccountDataManager instance() {
		if(__instance == null)
			__instance = new GLVSityAccountDataManager();
		
		return __instance;
	}

	public AccountManager getAccountManager() {
		// Bound to the application context, so it can be used without holding an activity.
		return AccountManager.get(App.getApplication());
	}
	
	private Account[] getAccounts() throws GLVSityAccountException {
		// Any failure, including an unset account type, is turned into the checked
		// GLVSityAccountException.
		try {
			return getAccountManager().getAccountsByType(getAccountType());
		}
		catch(Exception e) {
			throw new GLVSityAccountException("Failed to get accounts", e);
		}
	}
	
	/**
	 * Indique si l'utilisateur courant a un compte, en bloquant le thread.
	 * @return <code>true</code> s'il a un compte et <code>false</code> sinon.
	 */
	public boolean hasAccount() {
		// Blocks on AccountManager queries. Every failure, including several accounts or no
		// account type, is reported as having no account.
		try {
			return getAccount() != null;
		}
		catch(Exception e) {
			GLog.w(this, "hasAccount has failed with an error. Returning false by default.", e);
			return false;
		}
	}

	private Account getAccount() throws GLVSityAccountException {
		try {
			Account[] accounts = getAccounts();
			// Exactly one account is supported: none gives null, and two or more throw.
			if(accounts.length == 0) {
				return null;
			}
			else if(accounts.length > 1) {
				throw new GLVSityAccountException("Multiple Sity accounts are not supported");
			}
			
			return accounts[0];
		}
		catch(GLVSityAccountException e) {
			// Re-wrapping keeps the lower-level error in the cause chain.
			throw new GLVSityAccountException("Failed to get account", e);
		}
	}
	
	public Users getLoggedUser() {
		try {
			Account acc = getAccount();
			if(acc == null)
				return null;
			// The numeric id comes from the account's "user_id" user data, so "42" gives 42. A
			// missing value gives -1, and a non-numeric one makes the method return null.
			String id_user = getAccountManager().getUserData(acc, "user_id");
			
			Users user = new Users();
			if(id_user != null)
				user.setIdUser(Integer.parseInt(id_user));
			else
				user.setIdUser(-1);
			user.setLogin(acc.name);
			
			return user;
		}
		catch(GLVSityAccountException | NumberFormatException e) {
			return null;
		}
	}

	public void removeAccount() {
		// Listeners then receive null under "caller_request".
		removeAccount(null);
	}
	
	/**
	 * Supprime le compte de l'appli
	 */
	public void removeAccount(final GLVDataManagerCallerRequest callerRequest) {
		GLog.i("GLVSityAccountDataManager", "=== removeAccount ===");

		try {
			Account account = getAccount();
			if(account == null) {
				GLog.i("GLVSityAccountDataManager", "warnError - No account to remove");
				// Having nothing to remove is reported as an error on REQUEST_REMOVE_ACCOUNT, not
				// as a success.
				warnError(REQUEST_REMOVE_ACCOUNT, new GLVExceptionWithCallerRequest("No account to remove", callerRequest));
			}
			else {
				AccountManagerCallback<Boolean> bal = new AccountManagerCallback<Boolean>() {
					public void run(AccountManagerFuture<Boolean> future) {
						try {
							// getResult throws if the removal failed or was cancelled, and that
							// case ends in the catch below.
							boolean success = future.getResult();
							
							if(success) {
								// Both caches are cleared only after a confirmed removal, so the
								// next token request resolves the account again.
								_authToken = null;
								_account = null;

								Bundle data = new Bundle();
								data.putSerializable("caller_request", callerRequest);
								
								GLog.i("GLVSityAccountDataManager", "warnSuccess - account removed");
								warnSuccess(REQUEST_REMOVE_ACCOUNT, data);
							}
							else {
								GLog.i("GLVSityAccountDataManager", "warnError - failed removing account");
								warnError(REQUEST_REMOVE_ACCOUNT, new GLVExceptionWithCallerRequest("failed removing account", callerRequest));
							}
						}
						catch(Exception e) {
							GLog.i("GLVSityAccountDataManager", "warnError - failed removing account");
							e.printStackTrace();
							warnError(REQUEST_REMOVE_ACCOUNT, new GLVExceptionWithCallerRequest("failed removing account", e, callerRequest));
						}
					}
				};
				// No handler is passed, so the AccountManager runs the callback on the main
				// thread.
				getAccountManager().removeAccount(account, bal, null);
			}
		}
		catch(GLVSityAccountException e) {
			GLog.i("GLVSityAccountDataManager", "warnError - failed removing account");
			warnError(REQUEST_REMOVE_ACCOUNT, new GLVExceptionWithCallerRequest("failed removing account", e, callerRequest));
		}

	}

	/**
	 * Permet d'obtenir un jeton d'authentification de manière synchrone - va mettre le thread en attente de
	 * données.
	 * Si l'utilisateur courant n'a pas de compte, retourne <code>null</code>.
	 * Si le token JSON renvoyé par l'AccountManager est "SERVICE_UNAVAILABLE", alors une tentative est faite de
	 * demande d'un nouveau token.
	 * @return
	 */
	public String getAuthTokenSynchronous() {return getAuthTokenSynchronous(true);}
	
	/**
	 * Permet d'obtenir un jeton d'authentification de manière synchrone - va mettre le thread en attente de
	 * données. Si l'utilisateur courant n'a pas de compte, retourne <code>null</code>.
	 * Si le token JSON renvoyé par l'AccountManager est "SERVICE_UNAVAILABLE", alors une tentative est faite de
	 * demande d'un nouveau token.
	 * @param notifyOnAuthFailure
	 * @return
	 */
	public String getAuthTokenSynchronous(boolean notifyOnAuthFailure) {
		// Defaults to a real AccountManager request rather than the cache-only mode.
		return getAuthTokenSynchronous(notifyOnAuthFailure, false);
	}
	/**
	 * Returns the cached token at once when present. Otherwise it resolves the account and, unless
	 * onlyFromCache is true, blocks on blockingGetAuthToken. In cache-only mode the result is null
	 * whenever no token is cached. The AccountManager does not allow blockingGetAuthToken on the
	 * main thread, so call this from a worker thread.
	 */
	public String getAuthTokenSynchronous(boolean notifyOnAuthFailure, boolean onlyFromCache) {
		String authToken = _authToken;
		if(_authToken == null) {
			GLog.i("GLVSityAccountDataManager","auth token not stored - obtaining it from account manager");
			
			try {
				if(_account == null) {
					_account = getAccount();
				}

				if(_account == null) {
					GLog.i("GLVSityAccountDataManager","Error - No account available - Cannot present login activity");
					// No account means no token, and nothing is shown to the user on this path.
					return null;
				}
				
				GLog.i("GLVSityAccountDataManager","synchronous getauthtoken");
				if(!onlyFromCache){
					AccountManager accountManager = getAccountManager();
					String cachedToken = accountManager.peekAuthToken(_account, GLVSityAccountGlobal.token_type);
					// A stored marker value is invalidated first, so blockingGetAuthToken asks the
					// authenticator again instead of returning the marker. This also notifies
					// listeners of a REQUEST_INVALIDATE_TOKEN success with a null caller request.
					if(cachedToken != null && (cachedToken.equals(GLVSityAccountGlobal.SERVICE_UNAVAILABLE) || cachedToken.equals(GLVSityAccountGlobal.SERVICE_UNREACHABLE))) {
						GLog.i("GLVSityAccountDataManager","invalidating cached token because it contains " + GLVSityAccountGlobal.SERVICE_UNAVAILABLE);
						invalidateAuthTokenSynchronous();
					}
					long id = Thread.currentThread().getId();
					GLog.i("GLVSityAccountDataManager", id + " - before blockingGetAuthToken");
					// When notifyOnAuthFailure is true, the AccountManager may post a notification
					// when credentials are needed.
					authToken = accountManager.blockingGetAuthToken(_account, GLVSityAccountGlobal.token_type, notifyOnAuthFailure);
					GLog.i("GLVSityAccountDataManager", id + " - after blockingGetAuthToken");

					// Caches the result unless it is one of the two marker strings. A marker is
					// still returned but not cached, so the next call tries again; a null result
					// leaves the cache empty.
					if(authToken == null || !authToken.equals(GLVSityAccountGlobal.SERVICE_UNAVAILABLE) && !authToken.equals(GLVSityAccountGlobal.SERVICE_UNREACHABLE)) {
						_authToken = authToken;
					}
					GLog.i("GLVSityAccountDataManager","after synchronous getauthtoken: token stored = " + (_authToken != null));
				}
					
				return authToken;
			}
			catch(Exception e) {
				GLog.i("GLVSityAccountDataManager","warnError - failed getting auth token");
				e.printStackTrace();
			}
		}

		return authToken;

	}
	
	
	/**
	 * Demande un jeton d'authentification à SityAccount. Si pas encore de compte de défini, il n'y a pas d'affichage et le callback
	 * est déclenché pour REQUEST_GET_AUTH_TOKEN. Sinon la demande de compte est affichée. En cas de succès le callback avec l'id REQUEST_GET_AUTH_TOKEN
	 * est également prévu. Sinon appel du callback REQUEST... d'erreur.
	 * Le success contient le jeton dans le Bundle dans la clé "authtoken"
	 */
	public void getAuthToken(GLVDataManagerCallerRequest callerRequest) {
		// With no activity, a missing account is reported as an error instead of showing a login
		// screen.
		getAuthToken(null, callerRequest);
	}
	public void getAuthToken(GLVDataManagerCallerRequest callerRequest, boolean notifyAuthFailure) {
		getAuthToken(null, callerRequest, notifyAuthFailure);
	}


	/**
	 * Demande un jeton d'authentification à SityAccount. Ce sera depuis l'activity en paramètre que le compte est demandé si besoin est.
	 * Appel du callback REQUEST... en cas de succès, sinon autre callback d'échec.
	 * Le success contient le jeton dans le Bundle dans la clé "authtoken"
	 * @param caller
	 */
	public void getAuthToken(Activity activity, GLVDataManagerCallerRequest caller)  {
		// Defaults to letting the AccountManager notify on authentication failure.
		getAuthToken(activity, caller, true);
	}

	/**
	 * Demande un jeton d'authentification à SityAccount. Ce sera depuis l'activity en paramètre que le compte est demandé si besoin est.
	 * Appel du callback REQUEST... en cas de succès, sinon autre callback d'échec.
	 * Le success contient le jeton dans le Bundle dans la clé "authtoken"
	 * @param callerRequest
	 */
	public void getAuthToken(Activity activity, final GLVDataManagerCallerRequest callerRequest, boolean notifyOnAuthFailure) {
		GLog.i("GLVSityAccountDataManager", "=== getAuthToken ===");
		
		// A cached token short-circuits everything: success is reported at once, on the calling
		// thread, without contacting the AccountManager.
		if(_authToken == null) {
			GLog.i("GLVSityAccountDataManager","auth token not stored - obtaining it from account manager");

			try {
				
				if(_account == null) {
					_account = getAccount();
				}

				// Shared by both request paths. It runs on the main thread because no handler is
				// passed.
				AccountManagerCallback<Bundle> response = new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							
							Bundle b = future.getResult();
							
							String accountName = b.getString(AccountManager.KEY_ACCOUNT_NAME);
							String authToken = b.getString("authtoken");
							
							// A result without an account name or a token is treated as expired
							// credentials and reported as an error.
							if(accountName == null || authToken == null){
								GLog.i("GLVSityAccountDataManager","warnError - Credentials no more valid - Cannot present login activity");
								warnError(REQUEST_GET_AUTH_TOKEN, new GLVExceptionWithCallerRequest("Credentials no more valid - Cannot present login activity", callerRequest));
							}
							else {
								// on n'enregistre le token dans le DM que s'il n'est pas SERVICE_UNAVAILABLE ou SERVICE_UNREACHABLE
								if(!authToken.equals(GLVSityAccountGlobal.SERVICE_UNAVAILABLE) && !authToken.equals(GLVSityAccountGlobal.SERVICE_UNREACHABLE)) {
									_authToken = authToken;
								}
	
								Bundle data = new Bundle();
								data.putSerializable("caller_request", callerRequest);
								// Marker values are still delivered to listeners, under the same
								// key as AccountManager.KEY_AUTHTOKEN.
								data.putString("authtoken", authToken);
								
								GLog.i("GLVSityAccountDataManager","warnSuccess - Token obtained");
								warnSuccess(REQUEST_GET_AUTH_TOKEN, data);
							}
						} catch (Exception e) {
							GLog.i("GLVSityAccountDataManager","warnError - failed getting auth token");
							e.printStackTrace();
							warnError(REQUEST_GET_AUTH_TOKEN, new GLVExceptionWithCallerRequest("failed getting auth token", e, callerRequest));
						}
					}
				};
				
				// Without an activity no login screen can be shown, so a missing account ends here
				// with an error.
				if(_account == null && activity == null) {
					GLog.i("GLVSityAccountDataManager","warnError - No account available - Cannot present login activity");
					warnError(REQUEST_GET_AUTH_TOKEN, new GLVExceptionWithCallerRequest("No account available - Cannot present login activity", callerRequest));
					return;
				}
				if(activity == null) {
					GLog.i("GLVSityAccountDataManager","getauthtoken without an activity");

					Bundle options = new Bundle();
					options.putString("companyPlatform", _companyPlatform);
					
					// Uses the resolved account directly. Because no activity is given, the
					// authenticator can at most notify when user input is needed.
					getAccountManager().getAuthToken(_account, GLVSityAccountGlobal.token_type, options, notifyOnAuthFailure, response, null);
				}
				else {
					GLog.i("GLVSityAccountDataManager","getauthtoken from an activity");
					Bundle options = new Bundle();
					options.putString("companyPlatform", _companyPlatform);
					
					// Looks up by account type rather than the cached account. The AccountManager
					// can then add an account or let the user pick one from the activity, and the
					// same options serve both for adding and for the token request.
					getAccountManager().getAuthTokenByFeatures(getAccountType(), GLVSityAccountGlobal.token_type, null, activity, options, options, response, null);
				}
			}
			catch(Exception e) {
				// Reached for account lookup failures such as multiple accounts, and reported on
				// REQUEST_GET_AUTH_TOKEN.
				GLog.i("GLVSityAccountDataManager","warnError - failed getting auth token");
				e.printStackTrace();
				warnError(REQUEST_GET_AUTH_TOKEN, new GLVExceptionWithCallerRequest("failed getting auth token", e, callerRequest));
			}
		}
		else {
			Bundle data = new Bundle();
			data.putSerializable("caller_request", callerRequest);
			data.putString("authtoken", _authToken);

			warnSuccess(REQUEST_GET_AUTH_TOKEN, data);
		}
	}
	
	public void invalidateAuthTokenSynchronous() {
		// Runs the invalidation on the calling thread with no caller request. Listeners still
		// receive the success.
		invalidateAuthToken(null);
	}
	
	/**
	 * Synchronized on the manager, so concurrent invalidations do not interleave reading
	 * _authToken with resetting it.
	 */
	synchronized public void invalidateAuthToken(GLVDataManagerCallerRequest callerRequest) {
		// With no resolved account there is nothing to invalidate, and success is reported anyway.
		if(_account == null) {
			Bundle data = new Bundle();
			data.putSerializable("caller_request", callerRequest);
			GLog.i("GLVSityAccountDataManager","warnSuccess - token invalidated");
			warnSuccess(REQUEST_INVALIDATE_TOKEN, data);
		}
		else { 
			GLog.i("GLVSityAccountDataManager", "=== invalidateAuthToken ===");
			
			AccountManager accountManager = getAccountManager();
			String tokenStr = _authToken;
			// When this manager holds no token, the one in the AccountManager's cache is
			// invalidated instead.
			if(tokenStr == null) {
				GLog.i("GLVSityAccountDataManager","no known auth token to invalidate, peeking it from account manager");
				tokenStr = accountManager.peekAuthToken(_account, GLVSityAccountGlobal.token_type);
			}
			GLog.i("GLVSityAccountDataManager", "Invalidating token");
			// Removes the token from the AccountManager's cache, so the next request goes back to
			// the authenticator.
			accountManager.invalidateAuthToken(getAccountType(), tokenStr);
			_authToken = null;
				
			Bundle data = new Bundle();
			data.putSerializable("caller_request", callerRequest);

			GLog.i("GLVSityAccountDataManager","warnSuccess - token invalidated");
			warnSuccess(REQUEST_INVALIDATE_TOKEN, data);
		}
	}
}
