/*
 * Holds the app's Discogs settings, read from resources, and drives the two-step OAuth handshake
 * through a signpost consumer and provider built once in the constructor. The consumer carries the
 * token state: getAuthorizationUrl fills it with a request token, retrieveAccessToken replaces it
 * with the access token, and getToken/getTokenSecret read whatever it holds at that moment.
 * StartActivity keeps the instance in a static field across the browser round trip and reads the
 * final pair after the redirect.
 */
package it.gp.radiosound;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * The app's Discogs credentials and its OAuth 1.0a steps (signpost on HttpURLConnection): a request
 * token and the authorization URL first, then the access token for the verifier that the
 * callback brings. Both steps use the network, so they must not run on the main thread, and both
 * must run on the same instance, which keeps the request token in between.
 */
public class DiscogsOAuthClient {

    /**
     * These fields are public and mutable. Assigning consumerKey or consumerSecret later does not
     * change the consumer, which received the original strings at construction.
     */
    public String userAgent;
    public String consumerKey;
    public String consumerSecret;

    private final String callbackUrl;
    private final OAuthConsumer consumer;
    private final OAuthProvider provider;

    @SuppressWarnings("deprecation") // setRequestHeader still works in signpost 1.2.1.2
    public DiscogsOAuthClient(Context context) throws UnsupportedEncodingException {
        // OkHttp rejects header values outside ASCII, so any other character in the setting
        // becomes '?'.
        userAgent = new String(context.getString(R.string.discogs_user_agent).getBytes("US-ASCII"), "US-ASCII");
        consumerKey = context.getString(R.string.discogs_consumer_key);
        consumerSecret = context.getString(R.string.discogs_consumer_secret);
        // Sent with the request-token call. Discogs redirects the browser to this URL after
        // authorization, and StartActivity.handleCallback recognises it by its scheme.
        callbackUrl = context.getString(R.string.discogs_callback_url);

        // The consumer signs every request with the key and secret, and afterwards holds the token
        // pair.
        consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
        // The provider constructor takes the three URLs in a fixed order: request token, access
        // token, authorization page.
        provider = new DefaultOAuthProvider(
                context.getString(R.string.discogs_request_token_url),
                context.getString(R.string.discogs_access_token_url),
                context.getString(R.string.discogs_authorize_url));
        // Discogs wants a User-Agent on the token requests too.
        provider.setRequestHeader("User-Agent", userAgent);
    }

    /**
     * Gets a request token and returns the Discogs page where the user authorizes the app. After
     * that Discogs redirects to the callback URL with oauth_token and oauth_verifier.
     */
    public String getAuthorizationUrl() throws OAuthMessageSignerException, OAuthNotAuthorizedException,
            OAuthExpectationFailedException, OAuthCommunicationException {
        // signpost returns the authorization page URL with the request token added. It throws
        // OAuthCommunicationException on network failure and OAuthNotAuthorizedException when the
        // server rejects the consumer.
        return provider.retrieveRequestToken(consumer, callbackUrl);
    }

    /**
     * Trades the request token and the verifier from the callback for the access token, which
     * getToken() and getTokenSecret() then return.
     */
    public void retrieveAccessToken(String verifier) throws OAuthMessageSignerException, OAuthNotAuthorizedException,
            OAuthExpectationFailedException, OAuthCommunicationException {
        // Must follow getAuthorizationUrl on this same instance, because the consumer needs the
        // request token and its secret to sign this call. On success the access token pair
        // overwrites them.
        provider.retrieveAccessToken(consumer, verifier);
    }

    /**
     * The request token after getAuthorizationUrl(), the access token after retrieveAccessToken().
     */
    public String getToken() {
        return consumer.getToken();
    }

    /**
     * Pairs with getToken and reflects the same step.
     */
    public String getTokenSecret() {
        return consumer.getTokenSecret();
    }
}
