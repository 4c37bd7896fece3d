/*
 * Runs an authorization page in a WebView, posts client credentials to the service's authorize
 * endpoint, and watches each navigation for a URL that starts with the redirect URI, turning its
 * code or error query parameters into a success or a mapped failure. onCreate takes its inputs
 * from intent extras when startChallenge launched it, or from IDS storage when the caller tag
 * selects the fromBbmUi path. That path also holds IDS.challengeSemaphore and shows a logo and
 * spinner layout whose WebView stays hidden until a PingAsync task hands the post back through
 * resumeAfterPing and a page finishes. Broadcasts let other code cancel the challenge or close the
 * activity once its callback was received. failRequest and a successful handleRedirect both set
 * resultReported and finish, so onDestroy adds a default failure only when neither ran.
 */
package com.garrobex.ids;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Locale;

public class LoginActivity extends WebActivity
{
    /**
     * Holds the same key string that startChallenge and onCreate spell out literally for the
     * challenge code extra.
     */
    public static final String EXTRA_CHALLENGE_CODE = "com.garrobex.ids.EXTRA_CHALLENGE_CODE";

    /**
     * Generated once per activity instance. It goes into client_secret in onCreate and is stored
     * or passed on with the token in handleRedirect, so both places use the same value.
     */
    private final String entropy = Entropy.generate();

    /**
     * True only when the caller extra equals the UI tag checked in onCreate. It selects
     * storage-based inputs, semaphore handling, the custom layout, and result delivery through
     * setResult instead of ChallengeListener.
     */
    private boolean fromBbmUi = false;

    /**
     * Set once a result has been delivered, or when an unrecognised start is ignored. onDestroy
     * reads it to decide whether a failure still has to be reported, and handleRedirect reads it
     * to ignore a second sighting of the redirect URL.
     */
    private boolean resultReported = false;

    /**
     * integrated html login page used to identify user
     */
    private WebView webView = null;

    /**
     * A single receiver serves both actions. It is registered in onCreate before any early return
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver challengeReceiver;

    /**
     * Delivers a PIN from a new intent into the already loaded page. The intent must carry a "pin"
     * extra, because toString is called on it directly.
     */
    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );

        Ln.t( "LoginActivity", "Received message from the Broad Cast" );

        Object msg = intent.getExtras().get( "pin" );
        String pin = msg.toString();
        Ln.t( "LoginActivity", "Received PIN" );

        // escape the PIN so it stays inside the javascript string literal
        String escapedPin = pin.replace( "\\", "\\\\" ).replace( "'", "\\'" );
        // Builds a javascript: URL that acts only when the verification code field exists: it
        // fills the field and clicks the verify link. With the escaping above, a PIN of 12'3 lands
        // in the single-quoted literal as 12\'3, so the quote cannot end the string early.
        String jscall = "javascript:( function () { if( document.getElementById('formId:vercode') != null){ document.getElementById('formId:vercode').value='" + escapedPin
                + "';document.getElementById('formId:verifyCodecommandLink').click();}} ) ()";
        webView.loadUrl( jscall );
    }

    public LoginActivity()
    {
        super( "LoginActivity" );
    }

    /**
     * Packs every input onto an explicit intent for this activity. The IDS_INTERNAL caller tag
     * makes onCreate read these extras instead of IDS storage. The request id travels as a plain
     * int, and onCreate rebuilds it with -1 when the extra is absent.
     */
    public static void startChallenge( Context context, int flags, RequestId requestId, Uri baseUri, String clientId, String appGuid, String nextReqToken,
            String challengeCode, String redirectUri, String userAgent )
    {
        Intent intent = new Intent().setClass( context, LoginActivity.class )
                .addFlags( flags ).putExtra( "com.garrobex.ids.REQUEST_ID", requestId.getRequestId() )
                .putExtra( "com.garrobex.ids.BASE_URI", baseUri ).putExtra( "com.garrobex.ids.CLIENT_ID", clientId ).putExtra( "com.garrobex.ids.APP_GUID", appGuid )
                .putExtra( "com.garrobex.ids.NEXT_REQTOKEN", nextReqToken ).putExtra( "com.garrobex.ids.REDIRECT_URI", redirectUri )
                .putExtra( "com.garrobex.ids.USER_AGENT", userAgent ).putExtra( "com.garrobex.ids.EXTRA_CHALLENGE_CODE", challengeCode )
                // A tag is set to identify the internal under-the-hood call
                .putExtra( "IDS_ACTIVITY_INTENT_CALLER", "IDS_INTERNAL" );

        context.startActivity( intent );
    }

    /**
     * Any running LoginActivity whose receiver is registered turns this broadcast into failRequest
     * with IDS_DEFAULT_ERROR and releaseLock true.
     */
    public static void cancelChallenge( Context context )
    {
        Ln.t( "LoginActivity sending CANCEL_CHALLENGE" );
        context.sendBroadcast( new Intent( "com.garrobex.ids.CANCEL_CHALLENGE" ) );
    }

    /**
     * The receiver answers this broadcast with only finish(), because the result has already been
     * delivered.
     */
    public static void callbackCompleted( Context context )
    {
        Ln.t( "LoginActivity sending CALLBACK_COMPLETED" );
        context.sendBroadcast( new Intent( "com.garrobex.ids.CALLBACK_COMPLETED" ) );
    }

    private String displayName = null;

    // used progress UI 
    RelativeLayout rootLayout = null;
    ImageView logoView = null;
    WebView visibleWebView = null;
    ProgressBar progressBar = null;
    private PingAsync pingTask = null;

    /**
     * Set in onCreate when neither a next request token nor a challenge code is available;
     * onPageFinished uses it to decide whether to animate the logo.
     */
    boolean freshLogin = false;

    /**
     * Read from the IDS_ACTIVITY_BBM_IMG_ANIM extra, defaulting to true; it is only assigned on
     * the fromBbmUi path.
     */
    boolean animateImage;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        webView = new WebView( this );

        webView.setLayerType( View.LAYER_TYPE_SOFTWARE, null );

        // Puts a default failure result in place before anything else. If the activity finishes
        // along a path that never calls setResult again, the caller still gets -2 with
        // IDS_DEFAULT_ERROR. On the fromBbmUi path, failRequest and a success overwrite it.
        Intent i = new Intent();
        i.putExtra( "IDS_ACTIVTY_RESULT", IdsResult.IDS_DEFAULT_ERROR );
        i.putExtra( "IDS_ACTIVTY_INFO", "LoginActivity failed on unknown reason" );
        setResult( -2, i );

        // Start listening to the intents
        challengeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( final Context context, final Intent intent )
            {
                final String action = intent.getAction();
                // The two checks are independent, and an intent has a single action, so at most
                // one branch runs per broadcast.
                if( action.equals( "com.garrobex.ids.CANCEL_CHALLENGE" ) )
                {
                    Ln.t( "LoginActivity request_id=%s received CANCEL_CHALLENGE", requestId );
                    // Cancelling the challenge
                    Ln.t( "LoginActivity request_id=%s cancelChallenge", requestId );

                    failRequest( IdsResult.IDS_DEFAULT_ERROR, "Canceled by ids_cancel_challenge", true );
                }

                if( action.equals( "com.garrobex.ids.CALLBACK_COMPLETED" ) )
                {
                    Ln.t( "LoginActivity request_id=%s received CALLBACK_COMPLETED", requestId );
                    // We have been notified that the application
                    // successfully received our callback
                    finish();
                }
            }
        };

        // Both registrations come before every early return below, so the unregisterReceiver call
        // in onDestroy always has a registration to remove.
        registerReceiver( challengeReceiver, new IntentFilter( "com.garrobex.ids.CANCEL_CHALLENGE" ) );
        registerReceiver( challengeReceiver, new IntentFilter( "com.garrobex.ids.CALLBACK_COMPLETED" ) );

        Intent intent = getIntent();
        String intentCaller = intent.getStringExtra( "IDS_ACTIVITY_INTENT_CALLER" );
        // The "phone" extra is only used for a fresh login, where a value shaped like
        // digits-digits is appended to client_secret.
        String nwInfo = intent.getStringExtra( "phone" );

        if( intentCaller != null && intentCaller.equals( "IDS_ACTIVITY_CALLER_BBM_UI" ) )
        {
            fromBbmUi = true;
        }

        /* check for initialization */
        if( !IDS.isInitialized() )
        {
            Ln.e( "ERROR - LoginActivity called before IDS was initialized!" );
            // releaseLock is false because no semaphore has been taken yet. fromBbmUi is already
            // known here, so failRequest picks the right delivery path.
            failRequest( -1, "Not initialized", false );
            return;
        }

        Uri baseUri;
        String clientId;
        String appGuid;
        String nextReqToken;
        String challengeCode;
        String redirectUri;
        String userAgent;
        if( fromBbmUi == true )
        {
            requestId = new RequestId();

            // tryAcquire does not block. A second fromBbmUi activity fails at once with
            // IDS_CHALLENGE_IN_PROGRESS, and passes releaseLock false because it holds nothing to
            // release.
            if( !IDS.challengeSemaphore.tryAcquire() )
            {
                // Another login activity is running so ignore this request
                // by terminating directly.
                Ln.w( "LoginActivity request_id=%s onCreate With next Intent : Cannot continue Challenge is already pending", requestId );

                failRequest( IdsResult.IDS_CHALLENGE_IN_PROGRESS, "A challenge activity is already pending.", false );
                return;
            }
            else
            {
                Ln.t( "LoginActivity - onCreate request_id=%s - Acquired challenge semaphore", requestId );

                // Get the challenge lock
                int retError = acquireWorkerThread();

                // A nonzero code means the lock was not obtained. releaseLock true gives back the
                // semaphore acquired just above.
                if( retError != 0 )
                {
                    failRequest( retError, "Error while acquiring challenge queue lock", true );
                    return;
                }

                // Make sure the storage is available
                if( IDS.getStorage() == null )
                {
                    // This path finishes without failRequest, so resultReported stays false.
                    // onDestroy then sees isFinishing and calls failRequest with releaseLock true,
                    // which also releases the semaphore taken above.
                    Ln.t( "LoginActivity - request_id=%s onCreate BBIDStorage is out of whack.", requestId );
                    Ln.t( "LoginActivity - request_id=%s calling onDestroy on this activity.", requestId );
                    finish();
                    return;
                }

                // Reads the four values under the storage object's monitor. handleRedirect holds
                // the same monitor while it stores a new token, so these reads see one consistent
                // state.
                synchronized( IDS.getStorage() )
                {
                    clientId = IDS.getStorage().clientId;
                    appGuid = IDS.getStorage().getGUID();
                    nextReqToken = IDS.getStorage().getNextRequestToken();
                    challengeCode = IDS.getStorage().getChallengeCode();

                }
                baseUri = IDS.getBaseUri();
                redirectUri = IDS.getRedirectUri();

                userAgent = IDS.getUserAgent();

                Ln.t( "LoginActivity request_id=%s onCreate With next Intent", requestId );
            }
        }
        else if( intentCaller != null && intentCaller.equals( "IDS_INTERNAL" ) )
        {

            requestId = new RequestId( intent.getIntExtra( "com.garrobex.ids.REQUEST_ID", -1 ) );
            // Get the intent content.
            baseUri = intent.getParcelableExtra( "com.garrobex.ids.BASE_URI" );
            clientId = intent.getStringExtra( "com.garrobex.ids.CLIENT_ID" );
            appGuid = intent.getStringExtra( "com.garrobex.ids.APP_GUID" );
            nextReqToken = intent.getStringExtra( "com.garrobex.ids.NEXT_REQTOKEN" );
            redirectUri = intent.getStringExtra( "com.garrobex.ids.REDIRECT_URI" );
            userAgent = intent.getStringExtra( "com.garrobex.ids.USER_AGENT" );
            challengeCode = intent.getStringExtra( "com.garrobex.ids.EXTRA_CHALLENGE_CODE" );

            Ln.t( "LoginActivity request_id=%s onCreate", requestId );
        }
        else
        {
            Ln.e( "LoginActivity - ERROR - next intent not present and this activity is not ivoked internally - ignore silently" );
            // Marking the result reported keeps onDestroy from calling failRequest for a start
            // that was neither internal nor from the UI tag. No semaphore was acquired on this
            // path.
            resultReported = true; // avoid reporting failed for mysterious
                                   // reason
            finish();
            return;
        }

        activeRequest = requestId;
        cookieTracker = new CookieTracker();

        cookieTracker.setAcceptCookies();
        // Clears cookies for this request before any page is loaded.
        cookieTracker.clearCookies( requestId );

        webView.getSettings().setJavaScriptEnabled( true );   
        JSInterface jsi = new JSInterface();
        // Exposes the JSInterface to page scripts as window.HTMLOUT. The javascript: URLs injected
        // below call its jsCallback and pageDoneErrorCheck methods.
        webView.addJavascriptInterface( jsi, "HTMLOUT" );

        // A final copy so the anonymous WebViewClient can capture the redirect URI.
        final String redirectPrefix = redirectUri;
        webView.setWebViewClient( new WebViewClient()
        {

            @Override
            public WebResourceResponse shouldInterceptRequest( WebView view, String url )
            {
                Ln.d( "Intercept? " + url );
                int qIndex = url.indexOf( "?" );
                String path = qIndex != -1 ? url.substring( 0, qIndex ) : url;
                cookieTracker.trackUrl( path );

                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Ln.d( "shouldInterceptRequest calling javascript" );
                        webView.loadUrl( "javascript:( function () { var displayName = document.getElementById('formId:bbmdn').value; window.HTMLOUT.jsCallback(displayName);} ) ()" );
                    }
                });

                // The return value is ignored here. Returning null lets the WebView load the
                // resource normally. The redirect is handled on the UI thread.
                final String interceptedUrl = url;
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleRedirect( redirectPrefix, interceptedUrl );
                    }
                } );
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url )
            {
                Ln.d( "Override? " + url );
                int qIndex = url.indexOf( "?" );
                String path = qIndex != -1 ? url.substring( 0, qIndex ) : url;
                cookieTracker.trackUrl( path );

                // Check if the URL goes to www.zennonix.com or www.garrobex.com and if it does,
                // delegate to external browser.
                boolean handled = false;
                Uri accessedUrl = Uri.parse( url );
                String host = accessedUrl.getHost();
                // The pattern is anchored at both ends, so only the exact www host matches, and
                // other subdomains stay in the WebView.
                if( host != null && host.matches( "^www\\.(bbm|blackberry)\\.com$" ) )
                {
                    Ln.d( "Override - Opening the URL in external browser" );
                    try
                    {
                        Intent intent = new Intent( Intent.ACTION_VIEW, accessedUrl );
                        startActivity( intent );
                    }
                    catch( ActivityNotFoundException anfe )
                    {
                        Ln.w( anfe, "Override - Exception during opening external browser - ActivityNotFoundException" );
                    }
                    handled = true;
                }
                else
                {
                    handled = handleRedirect( redirectPrefix, url );
                }

                return handled;
            }

            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
            {
                Ln.w( "onReceivedError errorCode=%d description=%s failingUrl=%s pageTitle=%s", errorCode, description, failingUrl.indexOf( "?" ) != -1 ? failingUrl.substring( 0, failingUrl.indexOf( "?" ) ) : failingUrl,
                        view.getTitle() );

                // A load error ends the request with IDS_ERROR_WHILE_CONTACTING_SERVICE and
                // releases the lock on the fromBbmUi path.
                failRequest( IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, description, true );
            }

            @Override
            public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error )
            {
                Ln.e( "LoginActivity onReceivedSslError Request id = %d, SSL error code = %d page = %s", requestId.getRequestId(), error.getPrimaryError(),
                        view.getTitle() );
                Ln.e( "LoginActivity - Recevied SSL error on " + view.getTitle() );
                // The primary SSL error code is put into the failure text. failRequest finishes
                // the activity.
                failRequest( IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "LoginActivity SSL Error code = " + error.getPrimaryError(), true );
            }

            @Override
            public void onPageFinished( WebView view, String url )
            {
                // visibleWebView is null on the internal path and after a back press, so no reveal
                // happens in either case.
                if( visibleWebView != null && visibleWebView.getVisibility() != View.VISIBLE )
                {
                    // If webview is not yet visible, this means we are in a
                    // no-login form
                    // so just show webview right away.

                    Ln.d( "showWebview" );
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // fade in the webview
                            Animation fadeIn = new AlphaAnimation( 0.0f, 1.0f );
                            fadeIn.setInterpolator( new AccelerateInterpolator() );
                            fadeIn.setDuration( 250 );

                            visibleWebView.setVisibility( View.VISIBLE );
                            visibleWebView.startAnimation( fadeIn );
                            if( progressBar != null )
                            {
                                progressBar.setVisibility( View.GONE );
                            }

                            // The logo flies up and shrinks only on a fresh login, meaning no
                            // token and no challenge code, and only when the caller did not turn
                            // off the animation extra.
                            if( freshLogin && animateImage )
                            {
                                fadeIn.setStartOffset( 250 );

                                fadeIn.setStartOffset( 250 );

                                float density = getResources().getDisplayMetrics().density;
                                // The offset moves the logo's top to 50 dp from the top of the
                                // layout. With density 2 and getY 600, offsetY is 500, and the top
                                // ends at 100 px, which is 50 dp.
                                float offsetY = logoView.getY() - 50 * density; // vertical distance to move the logo
                                float dstY = -offsetY;

                                Path logoPath = new Path();
                                
                                // Layout direction is judged from the directionality of the first
                                // character of the locale's display name.
                                int directionality = Character.getDirectionality( getResources().getConfiguration().locale.getDisplayName().charAt( 0 ) );
                                boolean isRtl = ( directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC );
                                if( isRtl )
                                {
                                    logoPath.quadTo( -density * 2, dstY / 2.0f, logoView.getX() - 12 * density + 57 * density, -offsetY );
                                }
                                else
                                {
                                    // The curve starts at the origin, bends 2 dp sideways at half
                                    // height, and ends so the left edge sits at 12 dp. With
                                    // density 2 and x 300, the end x is -276, leaving the left
                                    // edge at 24 px.
                                    logoPath.quadTo( +2 * density, dstY / 2.0f, -(logoView.getX() - 12 * density), -offsetY );
                                }

                                PathAnimation moveAnim = new PathAnimation( logoPath, 500 );
                                moveAnim.setFillAfter( true );

                                float xScale = logoView.getScaleX();
                                float yScale = logoView.getScaleY();

                                // These scales make the logo about 57 dp on each side. With
                                // density 2 and a width of 228 px, xScale1 is 114 / 228 = 0.5.
                                float xScale1 = 57 * density / logoView.getWidth();
                                float yScale1 = 57 * density / logoView.getHeight();

                                // The pivot is the view's top-left corner, so shrinking keeps that
                                // corner on the path the move animation follows.
                                Animation shrinkAnim = new ScaleAnimation( xScale, xScale1, yScale, yScale1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0 );
                                shrinkAnim.setFillAfter( true );
                                shrinkAnim.setDuration( 500 );

                                // Set up the animation:
                                // In parallel do the following:
                                // 1) Move the logo image along the path.
                                // 2) Shrink the logo image.
                                AnimationSet animSet = new AnimationSet( true );
                                animSet.addAnimation( shrinkAnim );
                                animSet.addAnimation( moveAnim );
                                // Fill-after keeps the logo at its final size and position once
                                // the 500 ms set ends.
                                animSet.setFillAfter( true );

                                logoView.startAnimation( animSet );

                            }
                        }
                    } );

                }

                Ln.i( "LoginActivity - onPageFinished - pageTitle = %s: ", view.getTitle() );
                webView.loadUrl( "javascript:( function () { var markup = document.documentElement.innerHTML; window.HTMLOUT.pageDoneErrorCheck(markup);} ) ()" );
            }

        } );

        String postUrl = baseUri.buildUpon().appendPath( "authorize" ).build().toString();
        // client_secret is appGuid:entropy, followed by either :nextReqToken, which is preferred,
        // or :challengeCode. With guid G, entropy E and token T it becomes "G:E:T".
        String clientSecret = appGuid + ":" + entropy;

        if( nextReqToken != null )
        {
            Ln.t( "LoginActivity - RequestId : %d, using refresh token for user identification", requestId.getRequestId() );
            clientSecret += ":" + nextReqToken;
        }
        else if( challengeCode != null )
        {
            Ln.t( "LoginActivity - RequestId : %d, using challenge code for user identification", requestId.getRequestId() );
            clientSecret += ":" + challengeCode;
        }
        else
        {
            Ln.t( "LoginActivity - RequestId : %d, No user identification found, fresh login ?", requestId.getRequestId() );
            // The phone info is appended as "::" plus its encoded bytes only when it exists and is
            // exactly two digit groups joined by one hyphen. For example "310-260" qualifies,
            // while "310" and "1-2-3" do not.
            if( nwInfo == null || nwInfo.matches( "^[0-9]+(-[0-9]+)$" ) == false )
            {

            }
            else
            {
                Ln.d( "LoginActivity - RequestId: %d phone number info=%s",requestId.getRequestId(), nwInfo);
                clientSecret += "::"+ StringUtils.encode( nwInfo.getBytes() );
            }
            freshLogin = true;
        }

        // Builds the form body with the four OAuth-style fields that are posted to the authorize
        // URL.
        String body = new PostBody().add( "client_id", clientId ).add( "response_type", "code" ).add( "redirect_uri", redirectUri ).add( "client_secret", clientSecret ).getString();

        Ln.d( "postUrl %s", postUrl );

        // Set the user agent that will be used in the UI
        webView.getSettings().setUserAgentString( userAgent );
        
        // finally start the UI

        if( !fromBbmUi )
        {
            // On the internal path, the WebView is the whole content and the form is posted right
            // away, with no ping or spinner.
            setContentView( webView );
            webView.postUrl( postUrl, StringUtils.toBytes( body ) );
        }
        else     
        {
            // On this path, visibleWebView marks the WebView as hidden until loaded.
            // onPageFinished, resumeAfterPing and the delayed spinner all check it.
            visibleWebView = webView;
        
            rootLayout = new RelativeLayout( this );
            rootLayout.setId( 99 );
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
            rootLayout.setLayoutParams( layoutParams );
   
            // A value of 0 means no color extra was given, and then the default backgrounds are
            // kept.
            int color = intent.getIntExtra( "IDS_ACTIVITY_BBM_BG", 0 );
            if( color != 0 )
            {
                rootLayout.setBackgroundColor( color );
                visibleWebView.setBackgroundColor( color );
            }     
                    
            int resId = intent.getIntExtra( "IDS_ACTIVITY_BBM_IMG", 0 );
            logoView = new ImageView( this );
            // Id 1 is the anchor for the BELOW rule that places the spinner under the logo.
            logoView.setId( 1 );
    
            // The logo view always exists, but it is only given a drawable and added to the layout
            // when an image resource id was passed.
            if( resId != 0 )
            {
                Drawable res = getResources().getDrawable( resId );
                logoView.setImageDrawable( res );
                RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
                logoParams.addRule( RelativeLayout.CENTER_IN_PARENT, -1 );
                rootLayout.addView( logoView, logoParams );
            }
    
            animateImage = intent.getBooleanExtra( "IDS_ACTIVITY_BBM_IMG_ANIM", true );
    
            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
            webView.setVisibility( View.GONE ); // hide it until the page has finished loading to avoid rendering the content temporarily
            rootLayout.addView( webView, webViewParams );
    
            progressBar = new ProgressBar( this );
            progressBar.setVisibility( View.GONE );
    
            int spinnerResId = intent.getIntExtra( "IDS_ACTIVITY_BBM_SPINNER", 0 );
            if( spinnerResId != 0 )
            {
                progressBar.setIndeterminateDrawable( getResources().getDrawable( spinnerResId ) );
            }
    
            // A delay of -1 (no extra) or any value of 0 or less shows the spinner immediately.
            int showSpinnerDelay = intent.getIntExtra( "IDS_ACTIVITY_BBM_SPINNER_DELAY", -1);
    
            // place the spinner below the logo image if there is one
            if( resId != 0 )
            {
                RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
                spinnerParams.addRule( RelativeLayout.CENTER_HORIZONTAL, -1 );
                spinnerParams.addRule( RelativeLayout.BELOW, 1 );
                spinnerParams.topMargin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics() );
                rootLayout.addView( progressBar, spinnerParams );
            }
            else
            {
                RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
                spinnerParams.addRule( RelativeLayout.CENTER_IN_PARENT, -1 );
                rootLayout.addView( progressBar, spinnerParams );
            }
    
            setContentView( rootLayout );
    
            pingTask = new PingAsync();
            // PingAsync gets the URL and body. The form is posted later, through resumeAfterPing,
            // instead of directly here.
            pingTask.execute( new String[] { postUrl, body } );
    
            if( showSpinnerDelay <= 0 )
            {
                progressBar.setVisibility( View.VISIBLE );
            }
            else
            {
                // After the delay, the spinner appears only if pinging is still in progress or the
                // WebView is still hidden, so a fast load never shows it.
                new Handler().postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        /* Show the spinner while pinging or while the webview is still hidden */
                        if( ( pinging || ( visibleWebView != null && visibleWebView.getVisibility() == View.GONE ) ) && progressBar != null )
                        {
                            progressBar.setVisibility( View.VISIBLE );
                        }
                    }
                }, showSpinnerDelay );
            }

            // The ping task and delay task will occur in parallel
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if( isFinishing() )
        {
            Ln.t( "LoginActivity request_id=%s onDestroy - Final", requestId );
            if( !resultReported )
            {
                failRequest( IdsResult.IDS_DEFAULT_ERROR, "LoginActivity failed mysteriously", true );
            }
        }
        else
        {
            Ln.t( "LoginActivity request_id=%s onDestroy - Might be a restart", requestId );

            if( fromBbmUi ) // Release the semaphore only if we are called from the intent, not through internal API
            {
                Ln.t( "LoginActivity request_id=%s onDestroy - Releasing challenge semaphore during restart", requestId );
                IDS.challengeSemaphore.release();
            }
            // DON'T call failRequest here
        }
        unregisterReceiver( challengeReceiver );
    }

    @Override
    public void onBackPressed() 
    {
        Ln.t( "LoginActivity request_id=%s onBackPressed -- Exiting webview", requestId );
               
        visibleWebView = null;
        if( pinging )
        {
            if( pingTask != null )
            {
                pingTask.cancel( true );
            }
            
            pingTask = null;
            pinging = false;
        }
        
        failRequest( IdsResult.IDS_USER_CANCELLED_AUTHORIZATION, "User pressed back.", true );
    }

    private boolean handleRedirect( String redirectPrefix, String url )
    {
        boolean handled = url.toLowerCase( Locale.US ).startsWith( redirectPrefix.toLowerCase( Locale.US ) );
        if( handled && resultReported )
        {
            return true;
        }
        if( handled )
        {
            Ln.t( "LoginActivity request_id=%s done", requestId );
            Ln.d( "LoginActivity - debug request_id=%s done: %s", requestId, url.indexOf( "?" ) != -1 ? url.substring( 0, url.indexOf( "?" ) ) : url );

            // Good URL case
            Uri uri = Uri.parse( url );

            String code = uri.getQueryParameter( "code" );
            if( code != null )
            {
                // Success.
                String[] parts = code.split( ":", 2 );
                String nextReqToken = parts[0];
                String userId = parts[1];
                String challengeCode = uri.getQueryParameter( "challengecode" );
                if( challengeCode == null )
                {
                    Ln.w( "LoginActivity - RequestId :%d, Response didn't have challenge code", requestId );
                }

                String entropy = this.entropy;

                // The fromBbmUi path stores the token itself, under the storage lock, and
                // refreshes the access token on the executor. It then marks the user
                // authenticated, releases the challenge in the same order failRequest uses, and
                // returns result 2. The internal path hands every value to ChallengeListener
                // instead.
                if( fromBbmUi == true )
                {
                    synchronized( IDS.getStorage() )
                    {
                        Ln.t( "LoginActivity - Storing the req token and do refresh here as it is started by an intent" );

                        IDS.getStorage().storeRequestToken( entropy, nextReqToken, userId, challengeCode );
                        IDS.getStorage().setDisplayName( displayName );
                    }

                    Ln.t( "enter IDS.do_refresh_token request_id=%s", requestId );

                    // Refresh the access token in the background
                    IDS.getExecutor().submit( new Runnable()
                    {
                        // Every Throwable is caught, so a failed refresh is only logged and never
                        // escapes the executor task.
                        public void run()
                        {
                            Ln.t( "Running do_referesh_token as worker from Login Activity" );
                            try
                            {
                                IDS.doRefreshToken( requestId );
                            }
                            catch( Throwable e )
                            {
                                Ln.e( e, "Uncaught Throwable from IDS.do_refresh_token request_id=%s", requestId );
                            }
                            finally
                            {
                                Ln.t( "Exit do_referesh_token as worker from Login Activity" );
                            }
                        }
                    } );

                    UserAuthState.setState( UserAuthState.AuthState.AUTHENTICATED );

                    // Now release the challenge queue
                    Ln.t( "LoginActivity - succeed request_id=%s - Releasing challenge semaphore", requestId );
                    completeChallenge();
                    IDS.challengeSemaphore.release();
                    setResult( 2 );
                }
                else
                {
                    Ln.t( "LoginActivity succeeded request_id=%s", requestId );
                    ChallengeListener.challengeSucceeded( this, requestId, 1, entropy, nextReqToken, userId, challengeCode, displayName );
                }
                // Setting the flag before finish keeps onDestroy from reporting a failure after
                // this success.
                resultReported = true;
                finish();
            }
            else
            {
                // Fail request
                String error = uri.getQueryParameter( "error" );

                String errorDesc = uri.getQueryParameter( "error_description" );
                // Mapping server errors to IDS errors
                int errCode = -1;
                try
                {
                    // A missing error parameter also ends here, because parsing null throws
                    // NumberFormatException. The method returns true because the URL was the
                    // redirect.
                    errCode = Integer.parseInt( error );
                }
                catch( NumberFormatException e )
                {
                    failRequest( IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "Result error '" + error + "' is not a valid integer", true );
                    return true;
                }

                // For error=70020 with no description, the message becomes "70020: no error
                // description".
                String errorMsg = errCode + ": " + ( errorDesc != null ? errorDesc : "no error description" );

                // The listed server codes map to specific IdsResult values, and any other integer
                // maps to IDS_USER_COULD_NOT_BE_AUTHENTICATED. Each branch finishes through
                // failRequest with the lock released.
                switch( errCode )
                {
                case 70012:
                case 70038:
                    Ln.w( "LoginActivity request_id=%s Request Failed with server error : %d", requestId, errCode );

                    failRequest( IdsResult.IDS_USER_IS_NOT_AUTHENTICATED, errorMsg, true );
                    break;

                case 70020:
                    Ln.w( "LoginActivity request_id=%s Request Failed with server error : %d", requestId, errCode );

                    failRequest( IdsResult.IDS_BBID_SERVER_SESSION_TIMEOUT, errorMsg, true );
                    break;

                case 70023:
                    failRequest( IdsResult.IDS_USER_CANCELLED_AUTHORIZATION, errorMsg, true );
                    break;

                case 70025:
                case 70030:
                case 70039:
                    Ln.w( "LoginActivity request_id=%s Request Failed with server error : %d", requestId, errCode );

                    failRequest( IdsResult.IDS_USER_NO_LONGER_VALID, errorMsg, true );
                    break;

                case 70028:
                    Ln.w( "LoginActivity request_id=%s Request Failed with server error : %d", requestId, errCode );

                    failRequest( IdsResult.IDS_MAX_SMS_VERIFICATION, errorMsg, true );
                    break;

                default:
                    Ln.w( "LoginActivity request_id=%s Request Failed with server error : %d", requestId, errCode );
                    failRequest( IdsResult.IDS_USER_COULD_NOT_BE_AUTHENTICATED, errorMsg, true );
                }
            }
        }
        // False here means the URL was not the redirect, so shouldOverrideUrlLoading lets the
        // WebView load it.
        return handled;
    }

    @Override
    protected final void failRequest( int err, String errorD, boolean releaseLock )
    {
        if( this.fromBbmUi == true )
        {
            Ln.t( "LoginActivity with Intent failed request_id=%s result=%d info=%s", requestId, err, errorD );

            if( releaseLock == true )
            {
                Ln.t( "LoginActivity - fail request_id=%s - Releasing challenge semaphore", requestId );
                completeChallenge();
                IDS.challengeSemaphore.release();
            }

            Intent i = new Intent();
            i.putExtra( "IDS_ACTIVTY_RESULT", err );
            i.putExtra( "IDS_ACTIVTY_INFO", errorD );
            if( err == IdsResult.IDS_DEFAULT_ERROR || err == IdsResult.IDS_USER_CANCELLED_AUTHORIZATION )
            {
                Ln.t( "LoginActivity with Intent failed request_id=%s result=%d -- USING BACK PRESS CB INTENT", requestId, err );

                setResult( Activity.RESULT_CANCELED, i );
            }
            else
            {
                setResult( -2, i );
            }

            if( err == IdsResult.IDS_USER_IS_NOT_AUTHENTICATED || err == IdsResult.IDS_USER_COULD_NOT_BE_AUTHENTICATED )
            {
                UserAuthState.setState( UserAuthState.AuthState.NOT_AUTHENTICATED );
            }

            if( err == IdsResult.IDS_USER_NO_LONGER_VALID )
            {
                UserAuthState.setState( UserAuthState.AuthState.NO_LONGER_VALID );
            }

        }
        else
        {
            Ln.t( "LoginActivity failed request_id=%s result=%d info=%s", requestId, err, errorD );

            ChallengeListener.challengeFailed( this, requestId, err, errorD );
        }
        resultReported = true;
        finish();
    }

    @Override
    protected final void resumeAfterPing( String postUrl, String body )
    {
        if( visibleWebView != null )
        {
            visibleWebView.postUrl( postUrl, StringUtils.toBytes( body ) );
        }
    }

    @Override
    public void onTrimMemory( int level )
    {
        super.onTrimMemory( level );
        // Only the most severe trim level finishes the activity. onDestroy then reports a default
        // failure if no result was delivered yet.
        if( level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE )
        {
            Ln.t( " System is running low on memory and process is about to be killed by OS." );
            finish();
        }
    }

    /**
     * WebView calls these methods on its own script thread, not the UI thread. displayName is
     * written here and read in handleRedirect on the UI thread.
     */
    public class JSInterface
    {
        @JavascriptInterface
        public void jsCallback( String name )
        {
            // A null name leaves the earlier displayName unchanged.
            if( name != null )
            {
                displayName = name;
                Ln.d( "got display name %s", name );
            }
            Ln.d( "exit jsCallback" );
        }
        
        @JavascriptInterface
        public void pageDoneErrorCheck( String markup )
        {
            // Only markup that contains "error_description=" is handed to handleErrorResponse.
            // Every other page passes without action.
            if( markup.contains( "error_description=" ) )
            {
                Ln.d( markup );
                handleErrorResponse( markup );
            }
        }
    }
    
    

}
