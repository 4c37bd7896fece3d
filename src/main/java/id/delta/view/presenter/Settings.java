package id.delta.view.presenter;

/**
 * What the settings screens ask of the activity that hosts them.
 */
public interface Settings {

    void titleToolbar(String title);

    void navigationBar(boolean navigationbar);

    void fullScreen(boolean fullscreen);
}
