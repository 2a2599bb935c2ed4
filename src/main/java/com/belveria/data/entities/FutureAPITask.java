/*
 * Retryable deferred API call. buildForSendReview packs a review and its trail or place target
 * into string fields, and tryRun later rebuilds the objects from those strings and posts the
 * review through the authenticated executor. tryRun sorts failures: FutureUnresolvableException
 * marks a task that should not be retried, and other API errors are rethrown until the retry count
 * reaches MAX_RETRIES_COUNT. Nothing in this class increments mRetryCount; it changes only through
 * setRetryCount.
 */
package com.belveria.data.entities;

import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.sityapi.GLVSityAPIExecutor;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Reviews;
import com.fenvelin.belveria.entities.Trails;
import com.belveria.data.api.FutureUnresolvableException;

public class FutureAPITask {
    public static final int STATE_WAITING = 1;
    public static final int STATE_FAILED = 2;
    public static final String TASK_SEND_REVIEW = "sendReview";
    /**
     * At 5 or more stored retries, tryRun turns an otherwise retryable error into an unresolvable
     * one.
     */
    private static final int MAX_RETRIES_COUNT = 5;
    private String mTargetType;
    private String mTargetID;
    private String mCommand;
    private int mRetryCount = 0;
    /**
     * The data slots are untyped strings whose meaning depends on mCommand. For TASK_SEND_REVIEW
     * they hold, in order, the target kind, the target id, the note, the comment text and the
     * review's data1 value.
     */
    private String mData;
    private String mData2;
    private String mData3;
    private String mData4;
    private String mData5;
    private int mState;
    private int mID;

    /**
     * Any target that is not a Trails is cast to Pois, so any other type throws
     * ClassCastException. For example, trail 42 stores "trail" and "42". A null note becomes the
     * text "null", which runSendComment turns back into null.
     */
    public static FutureAPITask buildForSendReview(Object target, Reviews p_comment) {
        FutureAPITask values = new FutureAPITask();
        values.setCommand(TASK_SEND_REVIEW);
        if (target instanceof Trails) {
            values.setData("trail");
            values.setData2("" + ((Trails) target).getId());
            values.setTargetType(values.getData());
            values.setTargetId(values.getData2());
        } else {
            values.setData("place");
            values.setData2("" + ((Pois) target).getId());
            values.setTargetType(values.getData());
            values.setTargetId(values.getData2());
        }

        values.setData3("" + p_comment.getNote());
        values.setData4(p_comment.getComment());
        values.setData5(p_comment.getData1());

        return values;
    }

    public void setCommand(String p_command) {
        mCommand = p_command;
    }

    public void setTargetType(String p_targetType) {
        mTargetType = p_targetType;
    }

    public String getTargetType() {
        return mTargetType;
    }

    public void setTargetId(String p_targetID) {
        mTargetID = p_targetID;
    }

    public String getTargetId() {
        return mTargetID;
    }

    public void setId(Integer p_id) {
        mID = p_id;
    }

    public Integer getId() {
        return mID;
    }

    public String getCommand() {
        return mCommand;
    }

    public void setRetryCount(Integer p_count) {
        mRetryCount = p_count;
    }

    public Integer getRetryCount() {
        return mRetryCount;
    }

    public void setData(String p_data) {
        mData = p_data;
    }

    public String getData() {
        return mData;
    }

    public void setData2(String p_data) {
        mData2 = p_data;
    }

    public String getData2() {
        return mData2;
    }

    public void setData3(String p_data) {
        mData3 = p_data;
    }

    public String getData3() {
        return mData3;
    }

    public void setData4(String p_data) {
        mData4 = p_data;
    }

    public String getData4() {
        return mData4;
    }

    public void setData5(String p_data) {
        mData5 = p_data;
    }

    public String getData5() {
        return mData5;
    }

    public void setState(int p_state) {
        mState = p_state;
    }

    public int getState() {
        return mState;
    }

    /**
     * Returns the server's review on success. An error code from 1000 to 9999 is turned into
     * FutureUnresolvableException, whether it sits on the exception itself or, when that code is
     * 0, on a wrapped SityAPIException cause. For example, code 0 wrapping 1404 is unresolvable,
     * while code 500 is rethrown unless mRetryCount is already 5 or more.
     */
    public Object tryRun() throws Exception {
        try {
            if (mCommand.equals(TASK_SEND_REVIEW)) {
                return runSendComment();
            } else {
                throw new FutureUnresolvableException("Command not found!");
            }
        } catch (FutureUnresolvableException e1) {
            throw e1;
        } catch (SityAPIException e2) {
            if (e2.getErrorCode() == 0 && e2.getCause() instanceof SityAPIException && ((SityAPIException)e2.getCause()).getErrorCode() >= 1000 && ((SityAPIException)e2.getCause()).getErrorCode() < 10000) {
                throw new FutureUnresolvableException("Unresolvable error");
            } else if (e2.getErrorCode() >= 1000 && e2.getErrorCode() < 10000) {
                throw new FutureUnresolvableException("Unresolvable error");
            } else {
                if (mRetryCount >= MAX_RETRIES_COUNT) {
                    throw new FutureUnresolvableException("Unresolvable error, too many retries");
                } else {
                    throw e2;
                }
            }
        } catch (Exception e2) {
            throw e2;
        }
    }

    private Object runSendComment() throws SityAPIException, FutureUnresolvableException {
        // When offline it throws a plain SityAPIException, which reaches tryRun's code checks and
        // retry limit rather than being marked unresolvable at once.
        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            // Can't execute
            throw new SityAPIException("No connection available");
        }
        final Object entity;

        final Reviews reviews = new Reviews();
        // Reverses the encoding from buildForSendReview: the literal "null" restores a null note,
        // and any other value must parse as an int.
        if (mData3.equals("null")) {
            reviews.setNote(null);
        } else {
            reviews.setNote(Integer.parseInt(mData3));
        }
        reviews.setComment(mData4);
        reviews.setData1(mData5);

        if (mData.equals("trail")) {

            Trails trail = new Trails();
            trail.setId(Integer.parseInt(mData2));
            entity = trail;
        } else if (mData.equals("place")) {
            Pois place = new Pois();
            place.setId(Integer.parseInt(mData2));
            entity = place;
        } else {
            throw new FutureUnresolvableException("object to send comment must be trail or place.");
        }

        final GLVBelveriaApiClient apiclient = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());

        // The executor body ignores p_retryAttempt, so every invocation sends the same id-only
        // entity and the same review.
        final Reviews returnedComment = (Reviews) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
            @Override
            public Object onExecute(int p_retryAttempt) throws SityAPIException {
                Reviews comment = apiclient.addMyReviewForObject(entity, reviews);
                return comment;
            }
        }, apiclient, true);
        return returnedComment;


    }

}
