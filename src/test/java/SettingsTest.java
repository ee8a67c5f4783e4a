import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The settings page, its check entries, and the settings kept in the record store. */
public class SettingsTest {
    static MidletHarness h;
    static Application app;

    @BeforeClass
    public static void start() throws Exception {
        h = MidletHarness.start(null);
        app = WebClient.browser;
    }

    /** Main menu > Preferences > System Settings, tab Themes by a tap, Night Mode by keys. */
    @Test
    public void nightModeFromTheSettingsPageIsAppliedAndSaved() throws Exception {
        int classicTitleBar = Application.colors[0];
        h.key(-6);
        h.key(-1);
        h.key(-1);
        h.key(-4);
        h.key(-5);
        CommandDispatcher d = app.getActiveDispatcher();
        Actor tabs = d.getCurrentItem();
        assertEquals(Config.PAGE, tabs.location);
        assertTrue(tabs.hasTabBar());

        // The strip shows tabs 3 1 0 2 4 (app.tabOrder) in five slots between 12 px margins.
        int slot = (Application.screenWidth - 24) / 5;
        h.tap(12 + 3 * slot + slot / 2 + 1, Application.contentAreaTop + 4);
        assertEquals(2, tabs.selected);
        Actor themes = d.getResolvedCurrentItem();
        assertEquals(WebClient.themeStrings[0], themes.title);

        h.key(-2); // focus to the tab strip
        h.key(-2); // Classic Theme
        h.key(-2); // Night Mode
        h.key(-5);
        assertEquals(1, Settings.theme);
        assertTrue(Application.colors[0] != classicTitleBar);
        assertEquals(1, ((MenuItem) themes.menuItems.elementAt(1)).checked);
        assertEquals(0, ((MenuItem) themes.menuItems.elementAt(0)).checked);

        Settings.theme = 0;
        Config.load(app);
        assertEquals(1, Settings.theme);
    }

    /** A switch toggled on a settings page is read back after the store is reopened; restore asks first. */
    @Test
    public void toggledEntryIsReadBackAndRestoreDefaultsAsksFirst() throws Exception {
        Actor page = (Actor) ((Object[]) Config.buildPage(app).children.elementAt(0))[2];
        MenuItem fullScreen = (MenuItem) page.menuItems.elementAt(0);
        assertEquals(-1012, fullScreen.command);
        fullScreen.checked = 1;
        page.activeIndex = 0;
        Config config = Config.create(page, false);
        config.apply();
        config.save();
        assertTrue(Application.fullScreen);
        assertEquals(0, Application.headerHeight);

        Application.fullScreen = false;
        Config.load(app);
        assertTrue(Application.fullScreen);

        CommandDispatcher d = app.getActiveDispatcher();
        app.execute(Config.RESTORE);
        assertEquals(1, d.popupMode);
        assertTrue(Application.fullScreen);
        h.key(-6);
        assertEquals(0, d.popupMode);
        assertFalse(Application.fullScreen);
        Application.fullScreen = true;
        Config.load(app);
        assertFalse(Application.fullScreen);
    }
}
