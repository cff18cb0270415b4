/*
 * Both events come from GameWebview's clients; progress runs from 0 to 100.
 */
package app.minigames2018.utils;

/**
 * What GameWebview reports of the page it loads.
 */
public interface WebViewCallbacks {

    void onPageFinished();

    void onPageProgressChanged(int progress);
}
