/*
 * Runs a request for the signed-in account. It fetches a token, gives it to the API client and
 * calls the caller's Executor. On an unauthorized error it invalidates the token and tries once
 * more. Any other failure stops at once, and the last failure is rethrown wrapped in
 * TTLSityAPIException.
 */
package com.fenvelin.libs.sityapi;

import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.util.GLog;

public class GLVSityAPIExecutor {

       /**
        * Runs the request even when the token is null or empty.
        */
       public static Object executeTaskWithAuthentication(Executor executor, AbstractSityAPIClient sityAPIClient) throws SityAPIException {
              return executeTaskWithAuthentication(executor, sityAPIClient, false);
       }
       
       public static Object executeTaskWithAuthentication(Executor executor, AbstractSityAPIClient sityAPIClient, boolean shouldReturnNoTokenError) throws SityAPIException {
              SityAPIException lastException = null;
              Object result = null;
              // Two tries: the first unauthorized error sets count to 1 and fetches a fresh token.
              // A second one sets count to 0 and ends the loop.
              int maxCount = 2;
              int count = maxCount;
              
              //Runs the same code twice at most (once we failed on authorization, we
              //still have one more to do).
              while (count > 0 && result == null) {
                     try {
                    	 
                            GLog.i("GLVSityAPIExecutor", "executing request");
                            
                            String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
                            
                            // Ends without recording an exception, so the method throws the code 3
                            // unauthorized error below.
                            if (shouldReturnNoTokenError && (token == null || token.equals(""))) {
                                count = 0;
                            } else {
                            	
                                // These token values report the service state; they become
                                // exceptions without calling the executor.
                                if (token != null && token.equals("SERVICE_UNAVAILABLE")) {
                                     lastException = new SityAPIException(1, "error_no_response", "No response");
                                     count = 0;
                                } else if (token != null && token.equals("SERVICE_UNREACHABLE")) {
	                                    lastException = new SityAPIException(-2, "error_unreachable", "Unreachable");
	                                    count = 0;
                                } else {
                            	
                            	    sityAPIClient.setUserSSOToken(token);
                                
	                                // The executor receives the tries left: 2 on the first
	                                // attempt, 1 on the retry.
	                                result = executor.onExecute(count);
	                                
	                                GLog.i("GLVSityAPIExecutor", "request succeeded");
		                             
	                                // Returns straight away, even if the executor returned null.
	                                return result;
	                                
                                }                                
                            }

                     } catch (SityAPIUnauthorizedAccessException e) {
                    	 
                            // This catch must stay before the general SityAPIException catch,
                            // because Java rejects a subclass catch after its superclass.
                            count --; 
                            lastException = e;
                            GLVSityAccountDataManager.instance().invalidateAuthTokenSynchronous();
                            GLog.i("GLVSityAPIExecutor", "request failed with 403 code - ttl = " + count);
                            
                     } catch(SityAPIException e){
                            //We stop the execution process and let the parent deal with it.
                            count = 0;
                            GLog.i("GLVSityAPIExecutor", "request failed - ttl = " + count);
                            lastException = e;
                     }
              }

              GLog.i("GLVSityAPIExecutor", "request failed -  ttl expired");
              if(lastException != null) {
                     // The wrapper copies the error code and locale key of the last failure.
                     throw new TTLSityAPIException(lastException);
              } else {
                     throw new SityAPIUnauthorizedAccessException(3, "error_authenticate", "Cannot authenticate");
              }
       }

       public interface Executor {
              /**
               * ttl is the number of tries left, counting this one.
               */
              Object onExecute(int ttl) throws SityAPIException;
       }
}
