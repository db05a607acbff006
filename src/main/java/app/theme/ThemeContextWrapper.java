/*
 * Context wrapper that gives its views their own theme and resources on top of a base context. The
 * theme is built lazily: the first getTheme copies the base context's theme into a new one and
 * applies the chosen style, Theme.AppCompat.Light when none was set. setTheme rebuilds the theme
 * with a different style. Layout inflation uses an inflater cloned onto this wrapper, so inflated
 * views resolve attributes from this theme. Resources are resolved once and cached, taken from a
 * configuration-specific context when overrideConfig is set.
 */
package app.theme;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;

public class ThemeContextWrapper extends ContextWrapper {
    private LayoutInflater inflater;
    private Resources.Theme  theme;
    private int themeResId;
    private Resources themedResources;

    // When non-null, resources are taken from a context created with this configuration.
    private Configuration overrideConfig;

    /**
     * Starts with no base context. Until attachBaseContext supplies one, methods that delegate to
     * the base have nothing to call.
     */
    public ThemeContextWrapper() {
        super(null);
    }

    public ThemeContextWrapper(Context base, int themeRes) {
        super(base);
        themeResId = themeRes;
    }

    public ThemeContextWrapper(Context base, Resources.Theme theme) {
        super(base);
        this.theme = theme;
    }
    
    /**
     * A theme passed to the constructor is styled in place rather than copied from the base.
     * Otherwise a fresh theme starts as a copy of the base context's theme, and the style is then
     * applied over it.
     */
    private void initTheme() { 
        boolean inheritTheme = theme == null;

        if (inheritTheme) {
            theme = getResources().newTheme();
            Resources.Theme baseTheme = getBaseContext().getTheme();
            if (baseTheme != null) {
                theme.setTo(baseTheme);
            }
        }

        applyThemeStyle(theme, themeResId, inheritTheme);
    }

    @Override 
    protected void attachBaseContext(Context newBase) { 
        super.attachBaseContext(newBase); 
    } 

    public int getThemeResId() { 
        return themeResId; 
    }

    /**
     * force set to true lets the style overwrite attributes already present in the theme.
     * Subclasses can override this, with first telling them whether the theme was just created.
     */
    protected void applyThemeStyle(Resources.Theme theme, int styleResId, boolean first) { 
        theme.applyStyle(styleResId, true); 
    }

    @Override
    public AssetManager getAssets() {
        // Assets come from the cached resources, so they stay consistent with any override
        // configuration.
        return getResources().getAssets();
    }

  @Override
  public Resources getResources() {
   return getThemedResources();
  }
  
    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                // Cloned once and cached. Cloning onto this wrapper makes inflated views see this
                // theme and not the base one.
                inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
            }
            return inflater;
        }
        return getBaseContext().getSystemService(name);
    }

    @Override
    public Resources.Theme getTheme() {
        if (theme != null) {
            return theme;
        }
        // With no style chosen yet, the AppCompat light theme is used, and the id is stored so
        // getThemeResId reports it.
        if (themeResId == 0) {
            themeResId = androidx.appcompat.R.style.Theme_AppCompat_Light;
        }
        initTheme();
        return theme;
    }

    @Override
    public void setTheme(int themeResId) {
        // Setting the current id again skips the rebuild. A different id re-applies the style onto
        // the existing theme object.
        if (this.themeResId != themeResId) {
            this.themeResId = themeResId;
            initTheme();
        }
    }
  
  private Resources getThemedResources() {
    // Resolved on first access only. Later changes to overrideConfig do not replace the cached
    // resources.
    if (themedResources == null) {
      themedResources = overrideConfig == null ? super.getResources() :
          createConfigurationContext(overrideConfig).getResources();
    }
    return themedResources;
  }
}
