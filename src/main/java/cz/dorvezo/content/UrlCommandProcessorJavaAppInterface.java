package cz.dorvezo.content;

/**
 * Application-side callbacks for URL commands.
 */
public abstract class UrlCommandProcessorJavaAppInterface {

    /**
     * Show a specific tab.
     *
     * @param tabId the identifier of tab to show
     */
    public abstract void showTabWithId(String tabId);
}
