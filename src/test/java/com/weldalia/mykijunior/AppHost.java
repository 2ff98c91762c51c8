package com.weldalia.mykijunior;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.PicassoProvider;
import com.weldalia.mykijunior.standin.StandinServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the Android host does at start-up and Robolectric does not (it runs no content providers:
 * Picasso's and Firebase's), and the stand-in server on the ports the app's config strings name.
 */
public final class AppHost {

	public static StandinServer server;

	public static synchronized StandinServer start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(PicassoProvider.class, context.getPackageName() + ".com.squareup.picasso");
		if (FirebaseApp.getApps(context).isEmpty())
			FirebaseApp.initializeApp(context);
		if (server == null) {
			StandinServer.trustLocalCertificate();
			server = new StandinServer(StandinServer.HTTP_PORT, StandinServer.WSS_PORT);
			server.start();
		}
		return server;
	}
}
