/*
 * Shows the page named by the page_url intent extra in a WebView built in code and placed in a
 * FrameLayout from the layout, with an up button that closes the screen. On KitKat and older each
 * resource request is fetched through an OkHttp client using the app's TlsSocketFactory. On newer
 * versions a client rewrites embedded Flash and player objects after each page load and sends
 * callback, audio, video and PDF links to other apps. FullscreenChromeClient lays fullscreen video
 * over the window and drives the progress bar, and the back key closes that video first, then
 * walks the page history.
 */
package it.gp.radiosound.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.gp.radiosound.R;
import it.gp.radiosound.TlsSocketFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DisPlayWebPageActivity extends AppCompatActivity {
	
    WebView webView;
    /**
     * Fullscreen video view while one is shown, set and cleared by FullscreenChromeClient;
     * onKeyDown tests it to decide whether back closes the video.
     */
    View customView;
    public String topText = null;   
    String pageUrl = null;
    FullscreenChromeClient chromeClient = null;
    FrameLayout webContainer;

    /**
     * Latest load progress (0 to 100) from the chrome client, read by the runnable posted to
     * handler.
     */
    private int progress = 0;    
	private ProgressBar progressBar;
    /**
     * Made on the UI thread with the activity, so runnables posted to it run there.
     */
    private Handler handler = new Handler();
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Runs only for configuration changes this activity handles itself; removing and
            // re-adding the WebView makes the container lay it out again for the new size.
            if (webView != null) {
                    webContainer.removeView(webView);
                    webContainer.addView(webView);
            }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);
        
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		Intent senderIntent = getIntent();
		// The page to show comes only from the launching intent.
		pageUrl = senderIntent.getStringExtra("page_url");		
		topText = senderIntent.getStringExtra("text_top");		
		
        // Made in code rather than inflated, so it is added to the placeholder at the end of
        // onCreate and removed again in onDestroy and onConfigurationChanged.
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(WebView.LayoutParams.MATCH_PARENT, 
							                                 WebView.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
        
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        
        webView.getSettings().setBuiltInZoomControls(true);

        // With the wide viewport below, pages lay out at their own viewport width and open zoomed
        // out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        
        // increase webview persistence
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSavePassword(true);
        
        chromeClient = new FullscreenChromeClient();
        webView.setWebChromeClient(chromeClient);
        
        SharedPreferences cookiePrefs =
                getSharedPreferences("cookiesPreferences", Context.MODE_PRIVATE);
        // Cookies are accepted only when the stored acceptCookies preference is true; a missing
        // preference counts as false.
        CookieManager.getInstance().setAcceptCookie(cookiePrefs.getBoolean("acceptCookies",false));
        
        // API 19 and below: OkHttp is given the custom TLS socket factory and its trust manager,
        // and WebView requests go through that client. If building the factory throws one of the
        // three caught exceptions, no WebViewClient is set.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {        	
        	try {
        		final TlsSocketFactory tlsSocketFactory = new TlsSocketFactory();
        		
        		webView.setWebViewClient(new WebViewClient() {

        		    private final OkHttpClient client = new OkHttpClient.Builder()
        			    .sslSocketFactory(tlsSocketFactory, tlsSocketFactory.getTrustManager())
        			    .build();

    			@Override
        		    public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
        			// Each request is rebuilt for OkHttp from the URL alone and run synchronously.
        			Request request = new Request.Builder()
        		        .url(urlString)
        		        .build();

        		    try {
        			    Response response = client.newCall(request).execute();
        			    // The body stream goes back with no MIME type or encoding given; on
        			    // IOException null is returned, which lets WebView load that URL itself.
        			    return new WebResourceResponse(null, null, response.body().byteStream());
        		    } catch (IOException e) {
        			    e.printStackTrace();
        			    return null;
        		    }
        		}
        		});
        	}
        	catch (KeyManagementException e) {
    			e.printStackTrace();
        	} catch (NoSuchAlgorithmException e) {
    			e.printStackTrace();
        	} catch (KeyStoreException e) {
    			e.printStackTrace();
        	}
        }
        else {
            try {
                webView.setWebViewClient(new WebViewClient() { //Workaround for video
                    @Override
                    public void onPageFinished(WebView view, String url) {
                              webView.loadUrl("javascript:(function() { "+
                                    "objs = document.getElementsByTagName('object'); "+
                                    "for (i in objs) { "+
                                          "for (o in objs[i].children) { "+
                                                "if (objs[i].children[o].getAttribute && "+
                                                          "objs[i].children[o].getAttribute('name') == 'movie') { "+
                                                      "if (objs[i].children[o].getAttribute('value').split('/')[2] == 'www.youtube.com') { "+
                                                            "vidid = objs[i].children[o].getAttribute('value').split('/')[4].split('?')[0]; "+
                                                            "objectwidth = objs[i].children[o].getAttribute('width'); "+
                                                            "objectheight = objs[i].children[o].getAttribute('height'); "+
                                                            "linkurl = 'http://www.youtube.com/embed/'+vidid; "+
                                                            "link = document.createElement('iframe'); "+
                                                            "link.setAttribute('src',linkurl); "+
                                                            "link.setAttribute('width',objectwidth); "+
                                                            "link.setAttribute('height',objectheight); "+
                                                            "objs[i].innerHTML = ''; "+
                                                            "objs[i].appendChild(link); "+
                                                      "}  "+
                                                "}  "+
                                          "}  "+
                                    "}  "+
                              "})()");                              
     
                              // Same replacement for children typed application/x-shockwave-flash,
                              // reading the URL from their src attribute instead of value.
                              webView.loadUrl("javascript:(function() { "+
                                            "objs = document.getElementsByTagName('object'); "+
                                            "for (i in objs) { "+
                                                  "for (o in objs[i].children) { "+
                                                        "if (objs[i].children[o].getAttribute && "+
                                                                  "objs[i].children[o].getAttribute('type') == 'application/x-shockwave-flash') { "+
                                                              "if (objs[i].children[o].getAttribute('src').split('/')[2] == 'www.youtube.com') { "+
                                                                    "vidid = objs[i].children[o].getAttribute('src').split('/')[4].split('?')[0]; "+
                                                                    "objectwidth = objs[i].children[o].getAttribute('width'); "+
                                                                    "objectheight = objs[i].children[o].getAttribute('height'); "+
                                                                    "linkurl = 'http://www.youtube.com/embed/'+vidid; "+
                                                                    "link = document.createElement('iframe'); "+
                                                                    "link.setAttribute('src',linkurl); "+
                                                                    "link.setAttribute('width',objectwidth); "+
                                                                    "link.setAttribute('height',objectheight); "+
                                                                    "objs[i].innerHTML = ''; "+
                                                                    "objs[i].appendChild(link); "+
                                                              "}  "+
                                                        "}  "+
                                                  "}  "+
                                            "}  "+
                                      "})()");                              

                              // Objects named dewplayer become a link wrapping a play image of the
                              // object's size. The link ends with split('=')[1] of the value of
                              // the object's third child, so mp3=track.mp3 gives track.mp3.
                              webView.loadUrl("javascript:(function() { " +
                                            "objs = document.getElementsByTagName('object'); " +
                                            "for (i in objs) { " +
                                                  "if (objs[i].getAttribute && " +
                                                            "objs[i].getAttribute('name') == 'dewplayer') { " +
                                                        "objectwidth = objs[i].getAttribute('width'); " +
                                                        "objectheight = objs[i].getAttribute('height'); " +
                                                        "mp3id = objs[i].children[2].getAttribute('value').split('=')[1]; " +
                                                        "link = document.createElement('a'); " +
                                                        "link.setAttribute('href','http://www.ondaviva.example/' + mp3id); " +
                                                        "playimage = document.createElement('img'); " +
                                                        "playimage.setAttribute('src','http://www.ondalibera.example/images/dewplayer.jpg'); " +
                                                        "playimage.setAttribute('width',objectwidth); " +
                                                        "playimage.setAttribute('height',objectheight); " +
                                                        "link.appendChild(playimage); " +
                                                        "objs[i].innerHTML = ''; " +
                                                        "objs[i].appendChild(link); " +
                                                  "}  " +
                                            "}  " +
                                      "})()");                              
                    }
                    
    				@Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {                        
                        // Checks run in order, so a callback URL is handled as a callback even if
                        // it also ends in .mp3. Callback URLs go to whatever app handles them, and
                        // this screen closes.
                        if (url.contains("radiosoundlive-callback://")) {        
                        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        	startActivity(i);
                        	finish();
                        	return false;
                        } else if (url.endsWith(".mp3") || url.contains(".mp3?")) {
                    		try {
                                // Reached for .mp3 at the end or before a query string, as in
                                // x.mp3?id=1. It opens as audio/mp3 in an outside player,
                                // returning true keeps WebView from loading it, and a missing
                                // player only shows a toast.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(url), "audio/mp3");
                                view.getContext().startActivity(intent);
                    		} catch (ActivityNotFoundException ex) {
                           Toast.makeText(view.getContext(),
                        		   "Non presente sul dispositivo un lettore MP3 disponibile",
                        		   Toast.LENGTH_LONG).show();
                         }
                         return true;
            	        } else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
                    		try {
                                // Only exact .mp4 or .3gp endings reach this branch; a query
                                // string after them falls through to the last branch.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(url), "video/*");
                                view.getContext().startActivity(intent);
                    		} catch (ActivityNotFoundException ex) {
                           Toast.makeText(view.getContext(),
                        		   "Non presente sul dispositivo un lettore video disponibile",
                        		   Toast.LENGTH_LONG).show();
                         }
                            return true;  
                        } else if (url.endsWith(".pdf")) {
                            // this should take care of pdf files opening in browser
	                        try {
	                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                            view.getContext().startActivity(intent);
	                        } catch (ActivityNotFoundException ex) {
	                            Toast.makeText(view.getContext(),
	                        		   "Non presente sul dispositivo un lettore PDF disponibile",
	                        		   Toast.LENGTH_LONG).show();
	                        }
	                        return true;
                        } else {
                            // Any other URL loads in this same WebView, and true is returned
                            // because the load was started here.
                            view.loadUrl (url);
                            
                            return true;
                        }
                    }
                    
                    @Override
                  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                  {

                  }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both clients are already set, so the first page load uses them.
        webView.loadUrl(pageUrl);        
        
        webContainer = (FrameLayout) findViewById(R.id.webViewPlaceholder);
        webContainer.addView(webView);
    }
 
    @Override
    protected void onStart() {
        super.onStart();
    }
   
    
    @Override
    protected void onStop() {
        super.onStop();
    }

     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main2, menu);

        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	
          // handle item selection
          switch (item.getItemId()) {
              // The action bar up button closes the screen.
              case android.R.id.home:
            	  finish();
               break;
          }
          return super.onOptionsItemSelected(item);
     }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // A blank page first ends the content and media of the current page before the view is
            // torn down.
            webView.loadUrl("about:blank");
            // Then its native resources are freed, once it has left the layout.
            webContainer.removeView(webView);
            webView.destroy();
        }
    }
     
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back key order: close fullscreen video if shown, finish if there is no WebView, step
        // back in the page history if possible, otherwise default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (chromeClient != null && customView != null) {
                    chromeClient.onHideCustomView();
                    return true;
                } else if (webView == null) {
               		finish();
                  	return true;             	
                } else if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }
     
    @Override
    public void onPause() {
            super.onPause();
            try {
                    // WebView.onPause is called through reflection; if it can't be found or
                    // called, the catches do nothing and the page is not paused.
                    Class.forName("android.webkit.WebView")
                                    .getMethod("onPause", (Class[]) null)
                                    .invoke(webView, (Object[]) null);
            } catch(ClassNotFoundException cnfe) {

            } catch(NoSuchMethodException nsme) {

            } catch(InvocationTargetException ite) {

            } catch (IllegalAccessException iae) {

            }
    }
    
    @Override    protected void onSaveInstanceState(Bundle outState) {        super.onSaveInstanceState(outState);        
    		// saveState stores the WebView's back/forward list in the bundle;
    		// onRestoreInstanceState reads it back from the same bundle.
    		webView.saveState(outState);    }     
    
    @Override    protected void onRestoreInstanceState(Bundle savedInstanceState) {        super.onRestoreInstanceState(savedInstanceState);        
    		webView.restoreState(savedInstanceState);    }     
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Resumes what onPause paused in the WebView.
    	webView.onResume();
    	// Each resume grows the WebView from half to full size about its centre over 1000 ms;
    	// fillAfter keeps the final full scale.
    	ScaleAnimation anim = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setFillAfter( true );
        // Apply the animation
        webView.startAnimation(anim);
    	
    }
    
    /**
     * owner and activity both point to the enclosing activity: owner is used for customView,
     * activity for the window.
     */
    public class FullscreenChromeClient extends WebChromeClient {

    		DisPlayWebPageActivity owner;
    		private Activity activity;
    		private FrameLayout customViewContainer;
    		private WebChromeClient.CustomViewCallback customViewCallback;
    		private final FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(
    		        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            
            public FullscreenChromeClient() {
                this.owner = DisPlayWebPageActivity.this;
                this.activity = DisPlayWebPageActivity.this;
            }

            /**
             * Sets or clears FLAG_FULLSCREEN on the window and the immersive-sticky and
             * hide-navigation bits on the decor view. |= adds just those bits and &= ~bits removes
             * just them, so other flags stay as they were.
             */
            private void setFullscreen(boolean enabled) {
              Window window = activity.getWindow();
              WindowManager.LayoutParams winParams = window.getAttributes();
              int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
              if (enabled) {
                winParams.flags |= bits;
              } else {
                winParams.flags &= ~bits;
              }
              window.setAttributes(winParams);
          		
              int flags = window.getDecorView().getSystemUiVisibility();
              if (enabled)
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
              else
                flags &= ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
              window.getDecorView().setSystemUiVisibility(flags);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Storing the view in the activity lets the back key close it. The video is
                // wrapped in a black container laid over the whole decor view, and then the window
                // goes fullscreen.
                owner.customView = view;
                customViewCallback = callback;
                
                customViewContainer = new BlackFrameLayout(activity);
                customViewContainer.addView(view, fullscreenParams);
                ((FrameLayout) activity.getWindow().getDecorView()).addView(customViewContainer, fullscreenParams);
                setFullscreen(true);

                super.onShowCustomView(view, callback);    
            }
            
            @Override
            public void onHideCustomView() {
            	// Undoes onShowCustomView: leave fullscreen, remove the container, clear the
            	// stored view, then tell WebView through the saved callback that the view is gone.
            	// It needs a preceding onShowCustomView, since only that sets customViewCallback;
            	// onKeyDown calls it only while customView is non-null.
            	setFullscreen(false);
                ((FrameLayout)activity.getWindow().getDecorView()).removeView(customViewContainer);

            customViewContainer = null;

                owner.customView = null;
                customViewCallback.onCustomViewHidden(); 
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            	// The bar is looked up on each change. The value passes through the progress field
            	// to a runnable posted on handler, which shows whatever the field holds when it
            	// runs.
            	progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    			progress = newProgress;
    			 // Update the progress bar with page
    			// loading progress
    			handler.post(new Runnable() {
    				public void run() {
    					progressBar.setProgress(progress);
    				}
    			});
            }
    }

    /**
     * Holds fullscreen video; the black background shows wherever the video does not cover the
     * screen.
     */
    private static class BlackFrameLayout extends FrameLayout {
            public BlackFrameLayout(Context ctx) {
                    super(ctx);
                    setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
            }
    }
}
