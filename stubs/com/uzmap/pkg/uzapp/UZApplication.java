/*
 * Stand-in for the uzmap host engine's application class: the engine's own start-up is not
 * rebuilt here, so this is a plain Application the app's Application extends.
 */
package com.uzmap.pkg.uzapp;

import android.app.Application;

public class UZApplication extends Application {
}
