import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The packs that tools/makepacks.py writes, read back by SpriteManager with the game's readers. */
public class PackTest {

    private static SpriteManager manager;

    private static void expect(Class type, int from, int to) {
        for (int id = from; id <= to; id++) {
            Object resource = manager.getResource(id);
            assertTrue("id " + id + " is " + resource + ", not " + type.getName(), type.isInstance(resource));
        }
    }

    private static void loadAll(ResourceReader[] readers, String descriptor, String groups, boolean hasRoot) {
        manager.setResourceTypes(readers);
        manager.loadDescriptor(descriptor);
        manager.fullLoad = false;
        manager.hasRoot = hasRoot;
        for (int id = 0; id < manager.resources.length; id++) {
            manager.markRequested(id);
        }
        manager.loadRequested(groups);
    }

    @Test
    public void packsReadBackAsTheTypesTheCodeCastsTo() {
        GameDriver.start();
        GameDriver.waitForState(1002, 15000);
        manager = SpriteManager.getInstance();

        ResourceReader[] logo = new ResourceReader[8];
        logo[1] = new AnimationSet();
        logo[2] = new ImageSprite();
        logo[7] = new TextResource();
        loadAll(logo, "logo_d", "logo_r", false);
        expect(TextResource.class, 0, 2);
        expect(AnimationSet.class, 3, 4);

        ResourceReader[] main = {new ObjectGroup(), new AnimationSet(), new ImageSprite(), new TileMap(),
            new ImageResource(), new Stage(), new SectionSet(), new TextResource(), new TileGrid()};
        manager.propertyBags = new PropertyBag[] {new StatPair(), new StateBlock(), new FrameData(), new StatBlock()};
        loadAll(main, "d", "r", true);
        expect(ObjectGroup.class, 0, 0);
        expect(Stage.class, 1, 22);
        expect(TextResource.class, 55, 62);
        expect(TextResource.class, 134, 134);
        expect(TextResource.class, 155, 155);
        expect(TextResource.class, 330, 330);
        expect(TextResource.class, 366, 367);
        expect(AnimationSet.class, 370, 378);
        expect(AnimationSet.class, 433, 438);
        expect(AnimationSet.class, 441, 443);
        expect(AnimationSet.class, 445, 446);
        expect(AnimationSet.class, 448, 454);
        expect(TileMap.class, 455, 456);
        expect(TileMap.class, 576, 591);
        expect(AnimationSet.class, 571, 574);
        expect(TileGrid.class, 2283, 2298);
    }
}
