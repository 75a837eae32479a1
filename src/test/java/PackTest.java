/*
 * Loads the game's real packs through SpriteManager and checks that each listed id range reads
 * back as the class the game casts it to; two further tests feed single readers from byte arrays.
 * The pack test needs GameDriver.start and state 1002 first so the SpriteManager instance exists,
 * then loads the logo pack and the main pack in turn through loadAll. loadAll sets the reader
 * table and descriptor, clears fullLoad, sets hasRoot, marks every id as requested and then loads
 * the named groups.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The packs that tools/makepacks.py writes, read back by SpriteManager with the game's readers. */
public class PackTest {

    /**
     * Taken once the game has started; loadAll and expect both use it.
     */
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
        // Every id up to the descriptor's count is requested, so the ranges checked below are
        // loaded whatever they are.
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

        // A reader's index is the type code a pack entry names; only slots 1, 2 and 7 get readers
        // here, and the rest stay null.
        ResourceReader[] logo = new ResourceReader[8];
        logo[1] = new AnimationSet();
        logo[2] = new ImageSprite();
        logo[7] = new TextResource();
        loadAll(logo, "logo_d", "logo_r", false);
        expect(TextResource.class, 0, 2);
        expect(AnimationSet.class, 3, 4);

        // All nine slots, 0 to 8, get a reader for the main pack.
        ResourceReader[] main = {new ObjectGroup(), new AnimationSet(), new ImageSprite(), new TileMap(),
            new ImageResource(), new Stage(), new SectionSet(), new TextResource(), new TileGrid()};
        manager.propertyBags = new PropertyBag[] {new StatPair(), new StateBlock(), new FrameData(), new StatBlock()};
        // The main pack is loaded with hasRoot true, and id 0 is then expected to hold the
        // ObjectGroup.
        loadAll(main, "d", "r", true);
        expect(ObjectGroup.class, 0, 0);
        // Only the listed ranges are asserted; ids between them are not checked.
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

    /** An index entry of resource 3, frame -1 (0xFFFF) keeps its resource in the high 16 bits. */
    @Test
    public void aNegativeFrameInTheRootIndexKeepsItsResource() {
        byte[] group = {0, 1, 1, 0, 1, 0, 1, 3, -1, -1};
        ObjectGroup root = (ObjectGroup) new ObjectGroup().readResource(
            new DataInputStream(new ByteArrayInputStream(group)), group.length);
        // The expected value keeps 3 in the high half and 0xFFFF in the low; a sign-extended -1
        // frame would instead fill the high half with ones.
        assertEquals(3 << 16 | 0xFFFF, root.getCode(new StatPair()));
    }

    /** A stage read from a stream that hands over one byte a call, as a jar's stream may. */
    @Test
    public void aStagesDataIsReadWholeFromAStreamThatGivesFewerBytes() {
        byte[] stage = {-1, -1, 0, 0, 3, 1, 2, 3, 0, 0};
        // This stream hands back at most one byte per read call, so a reader that takes a single
        // read as filling its buffer would come up short.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stage) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        Stage read = (Stage) new Stage().readResource(in, stage.length);
        // data is read by reflection and must hold all three bytes, and cells must be empty for
        // this input.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) GameDriver.field(read, "data"));
        assertEquals(0, read.cells.length);
    }
}
