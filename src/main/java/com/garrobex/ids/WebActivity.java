/*
 * Base activity for web-based request flows, adding lifecycle logging tagged with the request id,
 * a two-queue handshake with a background worker, parsing of error parameters from a redirect URL,
 * a ping task, a path-following animation and cookie handling. acquireWorkerThread submits a
 * worker that signals workerQueue once running and then blocks on challengeQueue until
 * completeChallenge is called, so each acquired worker is held until one completion. Subclasses
 * supply resumeAfterPing and failRequest, which handleErrorResponse and PingAsync call with
 * IdsResult codes. On destroy, cookies are cleared and acceptance restored only by the activity
 * owning the static activeRequest.
 */
package com.garrobex.ids;

import android.app.Activity;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.CookieManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class WebActivity extends Activity 
{
	/**
	 * RESULT_FIRST_USER is 1 on Android, so OK is 2; failure uses -2, distinct from
	 * RESULT_CANCELED (0).
	 */
	public static final int INTENT_RESULT_OK 		= RESULT_FIRST_USER + 1;	
	public static final int INTENT_RESULT_CANCEL 	= RESULT_CANCELED;
	public static final int INTENT_RESULT_FAILURE 	= -2;
	
	private final String activityName;
	
	/**
	 * Contains a single item so we know when it is safe to complete the auth challenge.
	 */
	private final ArrayBlockingQueue<Boolean> challengeQueue = new ArrayBlockingQueue<Boolean>( 1 );

	/**
	 * Contains a single item so we know when it is safe to start the activity.
	 */
	private final ArrayBlockingQueue<Boolean> workerQueue = new ArrayBlockingQueue<Boolean>( 1 );

	protected RequestId requestId;
	/**
	 * Static, so shared by every WebActivity instance; onDestroy compares it with requestId to
	 * decide which activity owns cookie cleanup.
	 */
	static 		RequestId activeRequest;

	protected CookieTracker cookieTracker;

	/**
	 * Set while a PingAsync ping is in flight, from doInBackground until onPostExecute.
	 */
	boolean pinging = false;
	
	protected WebActivity( final String name )
	{
		activityName = name;
	}

	@Override
	protected void onStart()
	{
		Ln.t( "WebActivity - %s request_id=%s onStart", activityName, requestId );
		super.onStart();
	}

	@Override
	protected void onRestart()
	{
		Ln.t( "WebActivity - %s request_id=%s onRestart", activityName, requestId );
		super.onRestart();
	}

	@Override
	public void onResume()
	{
		Ln.t( "WebActivity - %s request_id=%s onResume", activityName, requestId );
		super.onResume();
	}

	@Override
	public void onPause()	
	{
		Ln.t( "WebActivity - %s request_id=%s onPause", activityName, requestId );
		super.onPause();
	}

	@Override
	protected void onStop()	
	{
		Ln.t( "WebActivity - %s request_id=%s onStop", activityName, requestId );
		super.onStop();	
	}

	@Override
	protected void onDestroy() 
	{								
		Ln.t( "WebActivity - %s request_id=%s onDestroy", activityName, requestId );
		super.onDestroy();
		
		// Only the activity whose requestId matches activeRequest clears cookies and restores
		// acceptance; requestId must be set whenever activeRequest is non-null here, since its id
		// is read.
		if( activeRequest != null && activeRequest.getRequestId() == requestId.getRequestId() )
		{
            if( cookieTracker != null )
            {
                cookieTracker.clearCookies( this.requestId );
                cookieTracker.restoreAceptCookies();
            }
		}
		else
		{
			Ln.w( "WebActivity - %s request_id=%s onDestroy -- cookie will be taken care by request %s", activityName, requestId, activeRequest );
		}
	}

	/**
	 * Releases the worker blocked in challengeQueue.take(); add throws IllegalStateException if
	 * the single slot is already full, so at most one completion may be pending.
	 */
	final void completeChallenge()
	{		
	    // Do not block, make sure queue is empty, means that we should find empty spot
		challengeQueue.add( Boolean.TRUE );		
	}
	
	/**
	 * Submits a worker that holds until the challenge completes, then waits for that worker to start.
	 * 
	 * @return err_code 0 if ok, non-0 to stop
	 */
	final int acquireWorkerThread()
	{		
		// The worker holds an executor thread until completeChallenge runs, so a fully occupied
		// executor delays the start signal awaited below.
		IDS.getExecutor().submit( new Runnable()
		{
			public void run()
			{	
				workerQueue.add( Boolean.TRUE ); //Added when we get the thread
				//I can access because I am an inner class
				try 
				{			
					Ln.t( "[WebActivityLock-Done] %s - Waiting on Challenge to complete for request_id=%s", activityName, requestId  );
					// Blocks with no timeout; if interrupted, the worker logs and finishes without
					// consuming, leaving any later completion in the queue.
					challengeQueue.take();
				} 
				catch( final InterruptedException e ) 
				{
					Ln.e( e,"WebActivity - %s - Error while waiting for Challenge to complete on worker thread for request_id=%s", activityName, requestId);
					e.printStackTrace();
				}
				Ln.t( "[WebActivityLock-Done] %s - Challenge completed for request_id=%s", activityName, requestId );
			}
		});

		try 
		{			
			Ln.t( "[WebActivityLock-SafeToStart] %s - Waiting on acquiring worker thread for request_id=%s", activityName, requestId );
			
			// Wait for the worker to start
			final Object got = workerQueue.poll( 9000L, TimeUnit.MILLISECONDS );
			// poll waits up to 9 seconds for the worker to start; null means no executor thread
			// ran it in time, reported as IDS_BUSY, while the submitted task stays queued.
			if( got == null )
			{
				Ln.e( "[WebActivityLock-SafeToStart] %s - TIMEOUT OCCURED for request_id=%s, IDS BUSY ?", activityName, requestId );	
				return IdsResult.IDS_BUSY;
			}
		} 
		catch( final InterruptedException e ) 
		{		
			e.printStackTrace();
			return IdsResult.IDS_DEFAULT_ERROR;
		}		
		Ln.t( "[WebActivityLock-SafeToStart] %s - Got worker thread for request_id=%s", activityName, requestId );

        // 0 tells the caller to proceed; the worker is now running and waiting for
        // completeChallenge.
        return 0;
	}

	protected final void handleErrorResponse( final String errorUrl )
	{
		String sError = null;
		String sErrorCode = null;

		// Example: for ...?error=70012&error_description=Bad+login<br> the code is 70012 (ending
		// at '&') and the description is 'Bad login' (ending at '<', plus signs turned to spaces).
		int errorPos = errorUrl.indexOf( "error=" );
		if( errorPos != -1)
		{
			final int codeStartPos = errorPos + 6; //Offset the "error="
			final int codeEndPos = errorUrl.indexOf( '&', codeStartPos );
			if( codeEndPos == -1 ) {
				sErrorCode = errorUrl.substring( codeStartPos );
			}else {
				sErrorCode = errorUrl.substring( codeStartPos, codeEndPos );
			}
		}

		errorPos = errorUrl.indexOf( "error_description=" );
		if( errorPos != -1 )
		{
			final int descStartPos = errorPos + 18; //Offset the "error_description="
			final int descEndPos = errorUrl.indexOf( '<', descStartPos );
			if( descEndPos == -1 ) {
				sError = errorUrl.substring( descStartPos );
			}else {
				sError = errorUrl.substring( descStartPos, descEndPos );
			}
			if( sError != null )
				sError = sError.replace( "+", " " );
		}

		final int errorCode;
		try {
			// If error= was absent, sErrorCode is null and parseInt throws NumberFormatException,
			// so a missing or non-numeric code is reported as a service error quoting 'null' or
			// the raw text.
			errorCode = Integer.parseInt( sErrorCode );
		} catch( final NumberFormatException e ) {
			Ln.w( activityName + " request_id=%s Request Failed - server error", requestId );
			failRequest( IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "server error \'" + sErrorCode + "\'", true );
			return;
		}

		final String errorMessage = "" + errorCode + ": " + ( sError != null ? sError : "no error description" );

		// 70012 and 70038 map to not authenticated, 70025, 70030 and 70039 to no longer valid, any
		// other number to IDS_DEFAULT_ERROR; all pass isUserError true.
		switch( errorCode )
		{
			case 70012:
			case 70038:
			{
				Ln.w( activityName + " request_id=%s Request Failed with server error : %d", requestId, errorCode );
				failRequest( IdsResult.IDS_USER_IS_NOT_AUTHENTICATED, errorMessage, true );
				break;
			}
			case 70025:
			case 70030:
			case 70039:	
			{
				Ln.w( activityName + " request_id=%s Request Failed with server error : %d", requestId, errorCode );
				failRequest( IdsResult.IDS_USER_NO_LONGER_VALID, errorMessage, true );
				break;
			}
			default:
			{
				Ln.w( activityName + " request_id=%s Request Failed with server error : %d", requestId, errorCode );
				failRequest( IdsResult.IDS_DEFAULT_ERROR, errorMessage, true );
				break;
			}
		}
	}

    protected abstract void resumeAfterPing( final String applyTo, final String payload );

    protected abstract void failRequest( final int errCode, final String errStr, boolean isUserError );


	protected class PingAsync extends AsyncTask<String, Void, Integer>
	{
		String appliesTo;
		String payload;

		@Override
		protected Integer doInBackground(String... params)
		{
			// params must hold appliesTo then payload; both are kept for onPostExecute.
			appliesTo = params[0];
			payload = params[1];
			pinging = true;
		 
			return IDS.doPing( requestId );
		}

		@Override
	     protected void onPostExecute( final Integer result ) 
		{		
			pinging = false;
			// A code other than 0, -1 or -2 calls neither resumeAfterPing nor failRequest.
			if( result == 0 ) {
                resumeAfterPing( this.appliesTo, this.payload );

			}else if( result == -1 ) {
				Ln.w("pingServer failed with result %d", result );
				failRequest( IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "No Connection", true );

			}else if( result == -2 ) {
				Ln.w("pingServer failed with result %d", result );
				failRequest( IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "CA trust cannot be established", true );
			}
	     }
	}
	
	class PathAnimation extends Animation
	{
	    /**
	     * Reused buffer receiving the x,y position from getPosTan on each frame.
	     */
	    private float[] 		mValues = new float[2]; 
	    private PathMeasure 	mPathMeasure;

	public PathAnimation(Path path, long duration) 
	    {
	        mPathMeasure = new PathMeasure(path, false);
	        setDuration(duration);
	    }

	    @Override
	    protected void applyTransformation(float interpolatedTime, final Transformation t) 
	    {
	        // Maps interpolatedTime (0 to 1) to a distance along the path; at 0.5 on a 200-unit
	        // path, the point 100 units in becomes the translation.
	        mPathMeasure.getPosTan(mPathMeasure.getLength() * interpolatedTime, mValues, null);
	        t.getMatrix().setTranslate(mValues[0], mValues[1]);
	    };
	};

    protected static class CookieTracker
    {
        private final Set<String> trackedUrls = new HashSet<String>();
        private final CookieManager cookieManager;
        /**
         * Captured at construction so restoreAceptCookies can undo setAcceptCookies.
         */
        private final boolean originalAcceptCookie;

        public CookieTracker()
        {
            cookieManager = CookieManager.getInstance();
            originalAcceptCookie = cookieManager.acceptCookie();
        }

        public void setAcceptCookies()
        {
            cookieManager.setAcceptCookie(true);
        }

        public void restoreAceptCookies()
        {
            cookieManager.setAcceptCookie(originalAcceptCookie);
        }

        public void trackUrl( final String url )
        {
            final Uri uri = Uri.parse( url );

            // Strip off the query/fragment part of the uri
            trackedUrls.add( new Uri.Builder()
                    .scheme( uri.getScheme() )
                    .authority( uri.getAuthority() )
                    .path( uri.getPath() )
                    .build().toString() );
        }

        public void clearCookies( final RequestId requestId )
        {
            Ln.d( "Clearing all cookies by request_id=%s", requestId );
            // Removes every cookie in the shared CookieManager, not only tracked URLs; requestId
            // is used only for logging.
            cookieManager.removeAllCookie();
        }
    }
}
