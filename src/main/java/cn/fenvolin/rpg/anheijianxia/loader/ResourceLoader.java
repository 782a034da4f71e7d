/*
 * Loads all static game data into a GameState in a fixed order, because later parsers are built
 * with catalogs that earlier stages fill. Raw JSON resources listed in typed arrays are read into
 * strings through a byte-order-mark check. Each string goes to a parser, one entry at a time, for
 * item categories, actor conditions, items, drop lists, quests, conversations and monsters, and
 * then TMX maps and the world map are read. A TileSetRegistry built over the tile cache is given
 * tileset grids and frame sizes scaled by the tile size. Tiles are requested through it and loaded
 * by two loadPreparedTiles calls, one in the Items block and one after the maps are transformed. A
 * static timestamp shared by loadAll and logStep lets each stage log its own duration, and a final
 * line logs the total.
 */
package cn.fenvolin.rpg.anheijianxia.loader;

import android.content.res.Resources;
import android.content.res.TypedArray;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.loader.parsers.ActorConditionParser;
import cn.fenvolin.rpg.anheijianxia.loader.parsers.ConversationParser;
import cn.fenvolin.rpg.anheijianxia.loader.parsers.DropListParser;
import cn.fenvolin.rpg.anheijianxia.loader.parsers.ItemTypeParser;
import cn.fenvolin.rpg.anheijianxia.loader.parsers.MonsterParser;
import cn.fenvolin.rpg.anheijianxia.loader.parsers.QuestParser;
import cn.fenvolin.rpg.anheijianxia.loader.parsers.ItemCategoryParser;
import cn.fenvolin.rpg.anheijianxia.loader.parsers.WorldMapParser;
import cn.fenvolin.rpg.anheijianxia.conversation.ConversationListReader;
import cn.fenvolin.rpg.anheijianxia.world.tmx.TmxMapReader;
import cn.fenvolin.rpg.anheijianxia.geom.Bounds2;
import cn.fenvolin.rpg.anheijianxia.util.AppLog;
import cn.fenvolin.rpg.anheijianxia.session.GameState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;

/**
 * Has only static members; the timestamp below is its only state, set by loadAll and moved forward
 * by logStep.
 */
public final class ResourceLoader {

	/**
	 * Milliseconds of the last logged step. loadAll seeds it with its start time and logStep
	 * replaces it after each log line, so each logged duration covers only the stage since the
	 * previous call.
	 */
	private static long lastTickMillis;

	/**
	 * Picks the charset from a leading byte-order mark and returns a reader positioned just after
	 * the mark, or rewinds to the first byte when there is none. For the no-mark path the stream
	 * has to honour mark and reset, because up to three bytes are consumed before reset rewinds
	 * them. An IOException from read or reset propagates to the caller.
	 */
	public static Reader openBomReader(final InputStream inputStream) throws IOException {
		// checking for BOM

		inputStream.mark(3);
		// The mark above allows three bytes, the most any of the three checked marks needs. read
		// returns -1 at end of stream, which matches no mark, so an empty or one-byte stream falls
		// through to the reset.
		int read1 = inputStream.read();
		int read2 = inputStream.read();

		// FF FE is the two-byte UTF-16LE mark. The stream is not reset, so decoding starts after
		// the mark and the mark never appears as a character. The third byte is not read on this
		// path.
		if (read1 == 0xFF && read2 == 0xFE) {
			return new InputStreamReader(inputStream, "UTF-16LE");
		} else if (read1 == 0xFE && read2 == 0xFF) {
			// FE FF is the big-endian UTF-16 mark and is handled the same way, leaving the stream
			// just past its two bytes.
			return new InputStreamReader(inputStream, "UTF-16BE");
		} else {
			// This is reached only when the first two bytes are not a UTF-16 mark; a third byte is
			// needed to test for the three-byte UTF-8 mark.
			int read3 = inputStream.read();
			// Example: a file starting EF BB BF 7B gives read1 = 0xEF, read2 = 0xBB, read3 = 0xBF,
			// so a UTF-8 reader is returned and decoding begins at byte 7B.
			if (read1 == 0xEF && read2 == 0xBB && read3 == 0xBF) {
				return new InputStreamReader(inputStream, "UTF-8");
			} else {
				// Any other start, such as 7B 22, rewinds to the mark so all three bytes are
				// decoded as text. The reader then uses the platform default charset, because no
				// charset is named.
				inputStream.reset(); // no BOM
				return new InputStreamReader(inputStream);
			}
		}
	}

	/**
	 * Reads a raw resource fully into one string. readLine drops each line terminator and nothing
	 * is appended in its place, so the text a, newline, b comes back as "ab". Line breaks between
	 * JSON tokens carry no meaning, so the JSON this is used for still parses. An IOException from
	 * opening the stream or from the mark check propagates, since those calls sit before the try.
	 * One raised while reading lines is logged and turned into an empty string.
	 */
	public static String readRawResource(final Resources resources, final int resId) throws IOException {
		InputStream is = resources.openRawResource(resId);
		BufferedReader reader = new BufferedReader(openBomReader(is));
		// 1000 is only the starting capacity; the builder grows as lines are appended, so larger
		// files are still read whole.
		StringBuilder sb = new StringBuilder(1000);
		String line;
		try {
			// The loop ends when readLine returns null at end of stream. A resource with no bytes
			// therefore yields an empty string without any error.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			// Closing the BufferedReader closes the chain of readers down to the stream as well.
			reader.close();
			is.close();
		} catch (IOException e) {
			// The resource id is put in the log line so the failing entry can be found. The empty
			// string returned next lets loadAll carry on to the next resource instead of stopping.
			AppLog.log("ERROR: Reading from resource " + resId + " failed. " + e.toString());
			return "";
		}
		return sb.toString();
	}

	/**
	 * Looks up the resource id at index in the typed array and reads it with readRawResource. The
	 * result is the file text on success, "" when reading lines fails, and null when opening or
	 * the mark check throws an IOException, after the stack trace is printed. getResourceId gives
	 * -1 when the entry holds no resource reference, and that -1 is passed on unchanged to
	 * openRawResource.
	 */
	public static String readRawResourceAt(final Resources resources, final TypedArray typedArray, final int index) {
		int id = typedArray.getResourceId(index, -1);
		try {
			return readRawResource(resources, id);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fills gameState from the app's resources one stage after another and logs each stage's
	 * duration. The block order is a rule, not a style: parsers take catalogs of gameState that
	 * earlier blocks fill. Tile requests made through prepareTile and the registry-taking calls
	 * come before the loadPreparedTiles call that follows them. No stage checks for an empty typed
	 * array; a list with no entries just skips its loop.
	 */
	public static void loadAll(final GameState gameState, final Resources resources) {
		// Chained assignment gives start and lastTickMillis the same value. The first logStep
		// therefore measures from here, and the final log line measures the whole run.
		final long start = lastTickMillis = System.currentTimeMillis();
		// registerTiles multiplies frame sizes by this value. For example, 32 gives a piece frame
		// of Bounds2(64, 64).
		final int unitSize = gameState.tileManager.tileSize;
		// One Translations object serves every parser below that takes it. It stays open until the
		// release call near the end of loadAll.
		Translations translations = new Translations(resources.getAssets(), resources);

		// The registry is built over gameState.tileManager.tileCache. registerTiles runs next,
		// before any prepareTile call, so every tileset named below is registered by the time it
		// is requested.
		TileSetRegistry tiles = new TileSetRegistry(gameState.tileManager.tileCache);

		registerTiles(tiles, unitSize);
		logStep("prepareTilesets");

		// Each call names a drawable and a tile index within it. These hero and UI requests come
		// before any parser and are loaded by the first loadPreparedTiles call in the Items block.
		tiles.prepareTile(R.drawable.char_hero, 0);
		tiles.prepareTile(R.drawable.ui_selectionszise2, 0);
		tiles.prepareTile(R.drawable.ui_selectionshuang, 0);
		tiles.prepareTile(R.drawable.ui_icon_equipment, 0);
		// Indexes 1 and 0 are both tiles of the twoTiles grid, Bounds2(2, 1), that ui_quickslots
		// is registered with.
		tiles.prepareTile(R.drawable.ui_quickslots, 1);
		tiles.prepareTile(R.drawable.ui_quickslots, 0);
		tiles.prepareTile(R.drawable.ui_selectionszise1, 0);
		tiles.prepareTile(R.drawable.ui_selectionshong, 0);
		// Index 4 is the last of the five tiles in the Bounds2(5, 1) grid registered for
		// ui_selections.
		tiles.prepareTile(R.drawable.ui_selections, 4);
		// The loop requests ten splatter tiles. i from 0 to 4 gives indexes 0 to 4 and 8 to 12 of
		// ui_splatters1, whose Bounds2(8, 2) grid has 8 × 2 = 16 cells, so every index stays below
		// 16.
		for (int i = 0; i < 5; i++) {
			tiles.prepareTile(R.drawable.ui_splatters1, i);
			tiles.prepareTile(R.drawable.ui_splatters1, i + 8);
		}

		tiles.prepareTile(R.drawable.ui_selectionshuang, 0);
		tiles.prepareTile(R.drawable.ui_selectionshong, 0);
		tiles.prepareTile(R.drawable.ui_selectionszise1, 0);
		tiles.prepareTile(R.drawable.ui_selectionszise2, 0);

		// The effect loader receives the registry before the first loadPreparedTiles call, which
		// runs in the Items block.
		gameState.visualEffects.loadEffects(tiles);
		logStep("VisualEffectLoader");

		gameState.saveData.loadSkills();
		logStep("SkillLoader");

		{ // ItemCategory
			ItemCategoryParser parser = new ItemCategoryParser(translations);
			// The typed array lists the raw JSON resources for this catalog. Each entry is read
			// and parsed in array order, so all entries go into the same itemCategories catalog.
			TypedArray types = resources.obtainTypedArray(R.array.loadresource_itemcategories);
			for (int i = 0; i < types.length(); i++) {
				// json is handed on as returned, so the parse call can receive null or "" as well
				// as file text; the same holds in every block below.
				String json = readRawResourceAt(resources, types, i);
				gameState.itemCategories.initialize(parser, json);
			}
			// recycle hands the TypedArray back for reuse, and it must not be read afterwards.
			// That is why every block recycles only after its loop has finished.
			types.recycle();

			logStep("ItemCategoryParser");
		}

		{ // ActorCondition

			// This parser takes the tile registry as well as translations and runs before the
			// first loadPreparedTiles call in the Items block.
			ActorConditionParser parser = new ActorConditionParser(tiles, translations);
			TypedArray types = resources.obtainTypedArray(R.array.loadresource_actorconditions);
			for (int i = 0; i < types.length(); i++) {
				String json = readRawResourceAt(resources, types, i);
				gameState.actorConditions.initialize(parser, json);
			}
			types.recycle();

			logStep("ActorConditionsTypeParser");
		}

		{ // Items

			// First batch load. It covers every tile requested since registration, and it runs
			// before tileManager.initialize and before ItemTypeParser is built.
			tiles.loadPreparedTiles();
			gameState.tileManager.initialize(resources);

			// Built with actorConditions and itemCategories, which the ActorCondition and ItemCategory
			// blocks fill, so both of those blocks must run before this one.
			ItemTypeParser parser = new ItemTypeParser(tiles,
					gameState.actorConditions,
					gameState.itemCategories,
					translations);
			TypedArray types = resources.obtainTypedArray(R.array.loadresource_items);

			for (int i = 0; i < types.length(); i++) {
				String json = readRawResourceAt(resources, types, i);
				gameState.itemTypes.initialize(parser, json);
			}
			types.recycle();

			logStep("ItemTypeParser");
		}

		{ // DropList
			// Built with itemTypes, which the Items block fills, so drop lists must be parsed
			// after items.
			DropListParser parser = new DropListParser(gameState.itemTypes);
			TypedArray types = resources.obtainTypedArray(R.array.loadresource_droplists);
			for (int i = 0; i < types.length(); i++) {
				String json = readRawResourceAt(resources, types, i);
				// Drop lists are stored in gameState.questData. The Monster block and the map
				// transform later pass this catalog to their constructors and calls.
				gameState.questData.initialize(parser, json);
			}
			types.recycle();
			logStep("DropListParser");
		}

		{ // Quest
			// Quest parsing needs only translations, and no later constructor in loadAll takes
			// gameState.quests.
			QuestParser parser = new QuestParser(translations);
			TypedArray types = resources.obtainTypedArray(R.array.loadresource_quests);
			for (int i = 0; i < types.length(); i++) {
				String json = readRawResourceAt(resources, types, i);
				gameState.quests.initialize(parser, json);
			}
			types.recycle();
			logStep("QuestParser");
		}

		{ // ConversationList

			ConversationParser parser = new ConversationParser(translations);
			TypedArray types = resources.obtainTypedArray(R.array.loadresource_conversationlists);
			for (int i = 0; i < types.length(); i++) {
				String json = readRawResourceAt(resources, types, i);
				// A fresh ConversationListReader is made for each resource, so reader state does
				// not carry from one file into the next; the parser object is shared.
				ConversationListReader r = new ConversationListReader();
				Collection<String> conversationList = r.parse(parser, json);
				// The collection from parse is stored under the file's resource id. That id comes
				// from the same array index that readRawResourceAt used, so the key matches the
				// file that was parsed.
				gameState.conversations.register(types.getResourceId(i, -1), conversationList);
			}
			types.recycle();

			logStep("ConversationListParser");
		}

		{ // Monster
			// Built with questData from the DropList block and actorConditions from the
			// ActorCondition block, so monsters come after both.
			MonsterParser parser = new MonsterParser(gameState.questData,
					gameState.actorConditions,
					tiles,
					translations);
			TypedArray types = resources.obtainTypedArray(R.array.loadresource_monsters);
			for (int i = 0; i < types.length(); i++) {
				String json = readRawResourceAt(resources, types, i);
				gameState.monsterTypes.initialize(parser, json);
			}
			types.recycle();

			logStep("MonsterTypeParser");
		}

		{ // Map
			// One reader receives every map file in the loop, and transformMaps then converts them
			// all in a single call after the loop.
			final TmxMapReader reader = new TmxMapReader();
			TypedArray ids = resources.obtainTypedArray(R.array.loadresource_maps);
			for (int i = 0; i < ids.length(); i++) {
				int resourceId = ids.getResourceId(i, -1);
				// getResourceEntryName gives the resource's file name without its extension, and
				// it is passed along with the id of the same entry.
				reader.read(resources, resourceId, resources.getResourceEntryName(resourceId));
			}
			ids.recycle();

			logStep("TMXMapReader");

			// Needs monsterTypes from the Monster block and questData from the DropList block. The
			// maps are stored in gameState.maps here, before WorldMapParser writes into the same
			// catalog.
			gameState.maps.setMaps(reader.transformMaps(gameState.monsterTypes, gameState.questData));
			// prepareMapTiles runs after setMaps and before the second loadPreparedTiles call
			// below.
			tiles.prepareMapTiles();
			logStep("mapReader.transformMaps");

			// Second batch load. It covers tile requests made since the first call in the Items
			// block, including those from the Monster block and prepareMapTiles.
			tiles.loadPreparedTiles();

			logStep("DynamicTileLoader");

			// The world map is a single XML resource rather than a typed-array list, so it is read
			// with one static call after the TMX maps are stored.
			WorldMapParser.read(resources, R.xml.worldmap, gameState.maps);
			logStep("WorldMapParser");
		}

		// Released only after every parser built with translations has run; nothing after this line
		// uses it.
		translations.release();

		// The total runs from start, so it includes every logged step and also the unlogged work,
		// such as creating and releasing Translations.
		AppLog.log("ResourceLoader ran for " + (System.currentTimeMillis() - start) + " ms.");
	}

	// Registers every tileset with its tile grid and frame size; t is the tile size in pixels
	private static void registerTiles(final TileSetRegistry tiles, final int t) {
		// none is one tile by one tile; it is the frame size used for icons, map sheets and effect
		// sheets. With t = 32, none is Bounds2(32, 32).
		Bounds2 none = new Bounds2(t, t);

		// Frame sizes here are multiples of t, so they scale with the tile size. With t = 32,
		// piece is 64 × 64, largePiece is 96 × 96 and largePieceAndPivotDirs is 128 × 128.
		Bounds2 piece = new Bounds2(t * 2, t * 2);
		Bounds2 pieceShadow = new Bounds2(t, t * 2);
		Bounds2 pieceDirs = new Bounds2(t * 2, t * 3);
		Bounds2 largePieceShadow = new Bounds2(t * 3, t * 2);
		Bounds2 pieceAndPivot = new Bounds2(t * 4, t * 3);
		Bounds2 largePiece = new Bounds2(t * 3, t * 3);
		// Width and height differ for several frame sizes. With t = 32, extraTallPiece is 192 ×
		// 320 and largePieceAndPivot is 192 × 256.
		Bounds2 largePieceAndPivot = new Bounds2(t * 6, t * 8);
		Bounds2 largePieceAndPivotDirs = new Bounds2(t * 4, t * 4);
		Bounds2 pieceAndPivot2 = new Bounds2(t * 4, t * 5);
		Bounds2 pieceAndPivot2AndDirs = new Bounds2(t * 5, t * 4);
		Bounds2 piecePlusDoubleAura = new Bounds2(t * 5, t * 5);
		Bounds2 piecePlusTripleAura = new Bounds2(t * 8, t * 8);
		Bounds2 piecePlusTripleAuraAndDirs = new Bounds2(t * 5, t * 3);
		Bounds2 piecePlusTripleAuraAndPivot = new Bounds2(t * 4, t * 2);
		Bounds2 piecePlusTripleAuraAndPivotAndDirs = new Bounds2(t * 3, t * 4);
		Bounds2 largePiecePlusDoubleAuraAndPivot = new Bounds2(t * 5, t * 8);
		Bounds2 extraTallPiece = new Bounds2(t * 6, t * 10);
		Bounds2 largePiecePlusDoubleAuraAndPivotAndDirs = new Bounds2(t * 6, t * 6);
		Bounds2 pieceAndPivotPlusDoubleAura = new Bounds2(t * 6, t * 4);
		Bounds2 pieceAndPivotPlusDoubleAuraAndDirs = new Bounds2(t * 6, t * 5);
		Bounds2 pieceAndPivotAddDoubleAuraDirs = new Bounds2(t * 4, t * 6);
		Bounds2 pieceAndPivotAddTripleAuraDirs = new Bounds2(t * 5, t * 6);
		Bounds2 largePieceAndPivotPlusDoubleAuraAndPivot = new Bounds2(t * 10, t * 8);
		Bounds2 twoPiece = new Bounds2(t * 6, t * 9);
		Bounds2 fourPieces = new Bounds2(2, 2);
		// From here the sizes are plain grid counts and are not multiplied by t. singleTile is a
		// one-by-one grid and twoTiles is two by one.
		Bounds2 singleTile = new Bounds2(1, 1);
		Bounds2 twoTiles = new Bounds2(2, 1);
		Bounds2 senaTiles = new Bounds2(3, 1);
		Bounds2 hexTile = new Bounds2(6, 1);
		Bounds2 septTile = new Bounds2(7, 1);
		new Bounds2(20, 12);
		new Bounds2(16, 8);
		new Bounds2(16, 7);

		// The third argument is the grid and the fourth the frame size. Each hero, fabao and mdan
		// sheet here has a one-cell grid with largePieceAndPivotDirs frames of 4t × 4t.
		tiles.registerTileset(R.drawable.char_hero, "char_hero", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao01, "fabao01", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao02, "fabao02", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao03, "fabao03", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao04, "fabao04", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao05, "fabao05", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao06, "fabao06", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao07, "fabao07", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao08, "fabao08", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao09, "fabao09", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao10, "fabao10", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao11, "fabao11", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao12, "fabao12", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao13, "fabao13", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.fabao14, "fabao14", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.mdan01, "mdan01", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.mdan02, "mdan02", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.mdan03, "mdan03", singleTile, largePieceAndPivotDirs);
		// The emo item sheets use none, so each frame is one tile.
		tiles.registerTileset(R.drawable.items_emo1, "items_emo1", singleTile, none);
		tiles.registerTileset(R.drawable.items_emo2, "items_emo2", singleTile, none);
		tiles.registerTileset(R.drawable.items_emo3, "items_emo3", singleTile, none);
		tiles.registerTileset(R.drawable.items_emo4, "items_emo4", singleTile, none);
		tiles.registerTileset(R.drawable.items_emo5, "items_emo5", singleTile, none);
		// The grid is given inline as Bounds2(3, 1), the same dimensions as senaTiles.
		tiles.registerTileset(R.drawable.actorconditions_shusan, "actorconditions_shusan", new Bounds2(3, 1), none);
		tiles.registerTileset(R.drawable.items_weapons, "items_weapons", new Bounds2(9, 1), none);
		tiles.registerTileset(R.drawable.items_yifu, "items_yifu", new Bounds2(7, 2), none);
		// items_yao is the only items_ sheet given piece frames, 2t × 2t. The others here use
		// none, largePiece or largePieceAndPivotDirs.
		tiles.registerTileset(R.drawable.items_yao, "items_yao", new Bounds2(9, 1), piece);
		tiles.registerTileset(R.drawable.items_misc1, "items_misc1", new Bounds2(8, 1), none);
		// The nine swuqi sheets share an 8 × 1 grid with 4t × 4t frames, the same as items_sqita03
		// below.
		tiles.registerTileset(R.drawable.items_swuqi01, "items_swuqi01", new Bounds2(8, 1), largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.items_swuqi02, "items_swuqi02", new Bounds2(8, 1), largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.items_swuqi03, "items_swuqi03", new Bounds2(8, 1), largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.items_swuqi04, "items_swuqi04", new Bounds2(8, 1), largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.items_swuqi05, "items_swuqi05", new Bounds2(8, 1), largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.items_swuqi06, "items_swuqi06", new Bounds2(8, 1), largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.items_swuqi07, "items_swuqi07", new Bounds2(8, 1), largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.items_swuqi08, "items_swuqi08", new Bounds2(8, 1), largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.items_swuqi09, "items_swuqi09", new Bounds2(8, 1), largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.items_sxiang01, "items_sxiang01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_sxie01, "items_sxie01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_syifu01, "items_syifu01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_syifu02, "items_syifu02", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_sjiezi01, "items_sjiezi01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_sqita01, "items_sqita01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_sqita02, "items_sqita02", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_sqita03, "items_sqita03", new Bounds2(8, 1), largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.items_sshou01, "items_sshou01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_stou01, "items_stou01", new Bounds2(8, 1), largePiece);

		// Map tilesets are named with their file extension, .png or .jpg, while the sheets above
		// have no extension. Each name string is passed exactly as written.
		tiles.registerTileset(R.drawable.map_huo, "map_huo.png", new Bounds2(2, 2), none);
		tiles.registerTileset(R.drawable.map_asignsimg, "map_asignsimg.png", new Bounds2(1, 2), none);
		tiles.registerTileset(R.drawable.map_walk, "map_walk.png", new Bounds2(1, 1), none);
		tiles.registerTileset(R.drawable.map_box, "map_box.png", new Bounds2(1, 1), none);
		tiles.registerTileset(R.drawable.map_grass, "map_grass.jpg", new Bounds2(1, 1), none);
		tiles.registerTileset(R.drawable.items_jingshi, "items_jingshi", singleTile, none);
		tiles.registerTileset(R.drawable.items_jingshi0, "items_jingshi0", singleTile, none);
		// The grids of ui_selections (five tiles) and ui_quickslots (two tiles) cover the indexes
		// 4, 1 and 0 that loadAll prepares from them.
		tiles.registerTileset(R.drawable.ui_selections, "ui_selections", new Bounds2(5, 1), none);
		tiles.registerTileset(R.drawable.ui_quickslots, "ui_quickslots", twoTiles, none);

		tiles.registerTileset(R.drawable.ui_icon_equipment, "ui_icon_equipment", singleTile, none);
		// ui_splatters1 has an 8 × 2 grid, and loadAll prepares indexes up to 12 from it.
		tiles.registerTileset(R.drawable.ui_splatters1, "ui_splatters1", new Bounds2(8, 2), none);
		// At 14 × 8, actorconditions_1 has the largest grid registered in this method.
		tiles.registerTileset(R.drawable.actorconditions_1, "actorconditions_1", new Bounds2(14, 8), none);
		tiles.registerTileset(R.drawable.actorconditions_2, "actorconditions_2", senaTiles, none);
		tiles.registerTileset(R.drawable.items_misc, "items_misc", new Bounds2(14, 4), none);
		tiles.registerTileset(R.drawable.items_weapons_2, "items_weapons_2", new Bounds2(7, 1), none);
		tiles.registerTileset(R.drawable.monsters_ghost1, "monsters_ghost1", singleTile, none);
		tiles.registerTileset(R.drawable.effect_blood4, "effect_blood4", new Bounds2(7, 2), none);
		tiles.registerTileset(R.drawable.effect_heal2, "effect_heal2", new Bounds2(8, 2), none);
		tiles.registerTileset(R.drawable.effect_poison1, "effect_poison1", new Bounds2(8, 2), none);
		tiles.registerTileset(R.drawable.map_shadi, "map_shadi.png", new Bounds2(2, 2), none);
		tiles.registerTileset(R.drawable.map_rukou, "map_rukou.png", new Bounds2(2, 2), none);
		tiles.registerTileset(R.drawable.map_rukou1, "map_rukou1.png", new Bounds2(8, 4), none);
		tiles.registerTileset(R.drawable.map_fuhuo1, "map_fuhuo1.png", new Bounds2(2, 2), none);
		tiles.registerTileset(R.drawable.map_touming, "map_touming.png", new Bounds2(1, 1), none);
		tiles.registerTileset(R.drawable.map_touming01, "map_touming01.png", new Bounds2(2, 2), none);
		tiles.registerTileset(R.drawable.map_dong, "map_dong.png", new Bounds2(6, 4), none);
		tiles.registerTileset(R.drawable.map_zhuzi, "map_zhuzi.png", new Bounds2(6, 6), none);
		tiles.registerTileset(R.drawable.items_xianglian, "items_xianglian", new Bounds2(5, 1), none);
		tiles.registerTileset(R.drawable.map_zhishi, "map_zhishi.png", new Bounds2(1, 2), none);

		tiles.registerTileset(R.drawable.items_lpai, "items_lpai", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_xianlian, "items_xianlian", new Bounds2(8, 1), none);
		tiles.registerTileset(R.drawable.items_qita02, "items_qita02", new Bounds2(8, 1), none);
		tiles.registerTileset(R.drawable.items_kuijia, "items_kuijia", new Bounds2(6, 1), largePiece);
		tiles.registerTileset(R.drawable.items_toukui, "items_toukui", new Bounds2(6, 1), largePiece);
		tiles.registerTileset(R.drawable.items_hushou, "items_hushou", new Bounds2(6, 1), largePiece);
		tiles.registerTileset(R.drawable.items_xiezi, "items_xiezi", new Bounds2(7, 1), largePiece);
		// The njian and njiezi sheets take none frames of one tile, while most item sheets around
		// them take largePiece.
		tiles.registerTileset(R.drawable.items_njian01, "items_njian01", new Bounds2(8, 1), none);
		tiles.registerTileset(R.drawable.items_njian02, "items_njian02", new Bounds2(8, 1), none);
		tiles.registerTileset(R.drawable.items_njiezi01, "items_njiezi01", new Bounds2(8, 1), none);
		tiles.registerTileset(R.drawable.items_nyao01, "items_nyao01", new Bounds2(8, 1), largePiece);

		tiles.registerTileset(R.drawable.items_nbaoshi01, "items_nbaoshi01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_jiezi01, "items_jiezi01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_mshous01, "items_mshous01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_mshous02, "items_mshous02", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_yu01, "items_yu01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_myifu01, "items_myifu01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_myifu02, "items_myifu02", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_myifu03, "items_myifu03", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_taozhuang01, "items_taozhuang01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_taozhuang02, "items_taozhuang02", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_xiezi02, "items_xiezi02", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_shou01, "items_shou01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_tou01, "items_tou01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_hunzb01, "items_hunzb01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_nshiwu, "items_nshiwu", new Bounds2(7, 1), none);
		tiles.registerTileset(R.drawable.items_nqita, "items_nqita", new Bounds2(7, 1), largePiece);
		tiles.registerTileset(R.drawable.items_kuijia02, "items_kuijia02", new Bounds2(6, 1), none);

		// wangjian frame sizes change by number. 01 to 05 use largePieceAndPivotDirs, 4t × 4t, and
		// 06 to 13 use pieceAndPivotAddDoubleAuraDirs, 4t × 6t. 14 to 22 mix four larger sizes.
		tiles.registerTileset(R.drawable.wangjian01, "wangjian01", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wangjian02, "wangjian02", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wangjian03, "wangjian03", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wangjian04, "wangjian04", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wangjian05, "wangjian05", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wangjian06, "wangjian06", singleTile, pieceAndPivotAddDoubleAuraDirs);
		tiles.registerTileset(R.drawable.wangjian07, "wangjian07", singleTile, pieceAndPivotAddDoubleAuraDirs);
		tiles.registerTileset(R.drawable.wangjian08, "wangjian08", singleTile, pieceAndPivotAddDoubleAuraDirs);
		tiles.registerTileset(R.drawable.wangjian09, "wangjian09", singleTile, pieceAndPivotAddDoubleAuraDirs);
		tiles.registerTileset(R.drawable.wangjian10, "wangjian10", singleTile, pieceAndPivotAddDoubleAuraDirs);
		tiles.registerTileset(R.drawable.wangjian11, "wangjian11", singleTile, pieceAndPivotAddDoubleAuraDirs);
		tiles.registerTileset(R.drawable.wangjian12, "wangjian12", singleTile, pieceAndPivotAddDoubleAuraDirs);
		tiles.registerTileset(R.drawable.wangjian13, "wangjian13", singleTile, pieceAndPivotAddDoubleAuraDirs);
		tiles.registerTileset(R.drawable.wangjian14, "wangjian14", singleTile, largePiecePlusDoubleAuraAndPivot);
		// extraTallPiece gives each frame 192 × 320 pixels at t = 32, the tallest frame registered
		// here.
		tiles.registerTileset(R.drawable.wangjian15, "wangjian15", singleTile, extraTallPiece);
		tiles.registerTileset(R.drawable.wangjian16, "wangjian16", singleTile, extraTallPiece);
		tiles.registerTileset(R.drawable.wangjian17, "wangjian17", singleTile, largePiecePlusDoubleAuraAndPivot);
		tiles.registerTileset(R.drawable.wangjian18, "wangjian18", singleTile, largePieceAndPivot);
		tiles.registerTileset(R.drawable.wangjian19, "wangjian19", singleTile, largePieceAndPivot);
		tiles.registerTileset(R.drawable.wangjian20, "wangjian20", singleTile, largePiecePlusDoubleAuraAndPivot);
		tiles.registerTileset(R.drawable.wangjian21, "wangjian21", singleTile, largePieceAndPivot);
		tiles.registerTileset(R.drawable.wangjian22, "wangjian22", singleTile, largePieceAndPivot);

		// wxren 01 to 33 all share largePieceAndPivotDirs. 50 to 52 use piece and 53 to 67 use
		// largePiece, and no sheet is registered for 34 to 49.
		tiles.registerTileset(R.drawable.wxren01, "wxren01", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren02, "wxren02", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren03, "wxren03", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren04, "wxren04", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren05, "wxren05", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren06, "wxren06", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren07, "wxren07", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren08, "wxren08", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren09, "wxren09", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren10, "wxren10", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren11, "wxren11", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren12, "wxren12", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren13, "wxren13", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren14, "wxren14", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren15, "wxren15", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren16, "wxren16", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren17, "wxren17", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren18, "wxren18", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren19, "wxren19", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren20, "wxren20", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren21, "wxren21", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren22, "wxren22", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren23, "wxren23", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren24, "wxren24", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren25, "wxren25", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren26, "wxren26", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren27, "wxren27", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren28, "wxren28", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren29, "wxren29", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren30, "wxren30", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren31, "wxren31", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren32, "wxren32", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.wxren33, "wxren33", singleTile, largePieceAndPivotDirs);
		// piece frames are 2t × 2t, for example 64 × 64 at t = 32.
		tiles.registerTileset(R.drawable.wxren50, "wxren50", singleTile, piece);
		tiles.registerTileset(R.drawable.wxren51, "wxren51", singleTile, piece);
		tiles.registerTileset(R.drawable.wxren52, "wxren52", singleTile, piece);

		tiles.registerTileset(R.drawable.wxren53, "wxren53", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren54, "wxren54", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren55, "wxren55", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren56, "wxren56", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren57, "wxren57", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren58, "wxren58", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren59, "wxren59", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren60, "wxren60", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren61, "wxren61", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren62, "wxren62", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren63, "wxren63", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren64, "wxren64", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren65, "wxren65", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren66, "wxren66", singleTile, largePiece);
		tiles.registerTileset(R.drawable.wxren67, "wxren67", singleTile, largePiece);

		// The guaib sheets are numbered 001 to 016, then 022 and 031, and each one is given its
		// own frame size.
		tiles.registerTileset(R.drawable.guaib001, "guaib001", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.guaib002, "guaib002", singleTile, largePiece);
		tiles.registerTileset(R.drawable.guaib003, "guaib003", singleTile, largePiece);
		tiles.registerTileset(R.drawable.guaib004, "guaib004", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.guaib005, "guaib005", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.guaib006, "guaib006", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.guaib007, "guaib007", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.guaib008, "guaib008", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.guaib009, "guaib009", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.guaib010, "guaib010", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.guaib011, "guaib011", singleTile, largePiece);
		tiles.registerTileset(R.drawable.guaib012, "guaib012", singleTile, largePiece);
		tiles.registerTileset(R.drawable.guaib013, "guaib013", singleTile, largePiece);
		tiles.registerTileset(R.drawable.guaib014, "guaib014", singleTile, largePiece);
		tiles.registerTileset(R.drawable.guaib015, "guaib015", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.guaib016, "guaib016", singleTile, pieceAndPivot2);
		tiles.registerTileset(R.drawable.guaib022, "guaib022", singleTile, largePieceAndPivotDirs);
		// largePieceAndPivotPlusDoubleAuraAndPivot, 10t × 8t, is the widest frame registered, for
		// example 320 × 256 at t = 32. guaib031 is its only user.
		tiles.registerTileset(R.drawable.guaib031, "guaib031", singleTile, largePieceAndPivotPlusDoubleAuraAndPivot);
		tiles.registerTileset(R.drawable.sjian01, "sjian01", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.sjian02, "sjian02", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.sjian03, "sjian03", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.sjian04, "sjian04", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.sjian05, "sjian05", singleTile, largePieceAndPivotDirs);
		// Most mchong sheets take piecePlusDoubleAura, 5t × 5t. Some take larger or directional
		// frames, and 52 to 60 all take piecePlusTripleAura, 8t × 8t.
		tiles.registerTileset(R.drawable.mchong01, "mchong01", singleTile, pieceAndPivot2AndDirs);
		tiles.registerTileset(R.drawable.mchong02, "mchong02", singleTile, pieceAndPivot2AndDirs);
		tiles.registerTileset(R.drawable.mchong03, "mchong03", singleTile, piecePlusTripleAuraAndPivotAndDirs);
		tiles.registerTileset(R.drawable.mchong04, "mchong04", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong05, "mchong05", singleTile, pieceAndPivot2);
		tiles.registerTileset(R.drawable.mchong06, "mchong06", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong07, "mchong07", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong08, "mchong08", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong09, "mchong09", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.mchong10, "mchong10", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong11, "mchong11", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong12, "mchong12", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong13, "mchong13", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong14, "mchong14", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong15, "mchong15", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong16, "mchong16", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong17, "mchong17", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.mchong18, "mchong18", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong19, "mchong19", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong20, "mchong20", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong21, "mchong21", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong22, "mchong22", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong23, "mchong23", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong24, "mchong24", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong25, "mchong25", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong26, "mchong26", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong27, "mchong27", singleTile, largePieceAndPivotDirs);
		tiles.registerTileset(R.drawable.mchong28, "mchong28", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong29, "mchong29", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong30, "mchong30", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong31, "mchong31", singleTile, piecePlusDoubleAura);
		// largePiecePlusDoubleAuraAndPivotAndDirs is 6t × 6t, for example 192 × 192 at t = 32.
		tiles.registerTileset(R.drawable.mchong32, "mchong32", singleTile, largePiecePlusDoubleAuraAndPivotAndDirs);
		tiles.registerTileset(R.drawable.mchong33, "mchong33", singleTile, pieceAndPivotAddTripleAuraDirs);
		tiles.registerTileset(R.drawable.mchong34, "mchong34", singleTile, pieceAndPivotAddTripleAuraDirs);
		tiles.registerTileset(R.drawable.mchong35, "mchong35", singleTile, pieceAndPivotAddTripleAuraDirs);
		tiles.registerTileset(R.drawable.mchong36, "mchong36", singleTile, largePiecePlusDoubleAuraAndPivotAndDirs);
		tiles.registerTileset(R.drawable.mchong37, "mchong37", singleTile, pieceAndPivotAddTripleAuraDirs);
		tiles.registerTileset(R.drawable.mchong38, "mchong38", singleTile, largePiecePlusDoubleAuraAndPivotAndDirs);
		tiles.registerTileset(R.drawable.mchong39, "mchong39", singleTile, pieceAndPivotAddTripleAuraDirs);
		tiles.registerTileset(R.drawable.mchong40, "mchong40", singleTile, largePiecePlusDoubleAuraAndPivotAndDirs);
		tiles.registerTileset(R.drawable.mchong41, "mchong41", singleTile, largePiecePlusDoubleAuraAndPivotAndDirs);
		tiles.registerTileset(R.drawable.mchong42, "mchong42", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong43, "mchong43", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong44, "mchong44", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong45, "mchong45", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong46, "mchong46", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong47, "mchong47", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong48, "mchong48", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong49, "mchong49", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong50, "mchong50", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.mchong51, "mchong51", singleTile, piecePlusDoubleAura);
		// piecePlusTripleAura is 8t × 8t, for example 256 × 256 at t = 32.
		tiles.registerTileset(R.drawable.mchong52, "mchong52", singleTile, piecePlusTripleAura);
		tiles.registerTileset(R.drawable.mchong53, "mchong53", singleTile, piecePlusTripleAura);
		tiles.registerTileset(R.drawable.mchong54, "mchong54", singleTile, piecePlusTripleAura);
		tiles.registerTileset(R.drawable.mchong55, "mchong55", singleTile, piecePlusTripleAura);
		tiles.registerTileset(R.drawable.mchong56, "mchong56", singleTile, piecePlusTripleAura);
		tiles.registerTileset(R.drawable.mchong57, "mchong57", singleTile, piecePlusTripleAura);
		tiles.registerTileset(R.drawable.mchong58, "mchong58", singleTile, piecePlusTripleAura);
		tiles.registerTileset(R.drawable.mchong59, "mchong59", singleTile, piecePlusTripleAura);
		tiles.registerTileset(R.drawable.mchong60, "mchong60", singleTile, piecePlusTripleAura);

		// All eight gmochong sheets use piecePlusDoubleAura, 5t × 5t.
		tiles.registerTileset(R.drawable.gmochong01, "gmochong01", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.gmochong02, "gmochong02", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.gmochong03, "gmochong03", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.gmochong04, "gmochong04", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.gmochong05, "gmochong05", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.gmochong06, "gmochong06", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.gmochong07, "gmochong07", singleTile, piecePlusDoubleAura);
		tiles.registerTileset(R.drawable.gmochong08, "gmochong08", singleTile, piecePlusDoubleAura);

		tiles.registerTileset(R.drawable.mxiangzi, "mxiangzi", singleTile, piece);
		tiles.registerTileset(R.drawable.mxiangzi01, "mxiangzi01", singleTile, piece);
		tiles.registerTileset(R.drawable.mxiangzi02, "mxiangzi02", singleTile, piece);

		// moguai 01 to 40 and tiaozhanwj01 use piece frames, except moguai03, which uses
		// pieceShadow at t × 2t.
		tiles.registerTileset(R.drawable.moguai01, "moguai01", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai02, "moguai02", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai03, "moguai03", singleTile, pieceShadow);
		tiles.registerTileset(R.drawable.moguai04, "moguai04", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai05, "moguai05", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai06, "moguai06", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai07, "moguai07", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai08, "moguai08", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai09, "moguai09", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai10, "moguai10", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai11, "moguai11", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai12, "moguai12", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai13, "moguai13", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai14, "moguai14", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai15, "moguai15", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai16, "moguai16", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai17, "moguai17", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai18, "moguai18", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai19, "moguai19", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai20, "moguai20", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai21, "moguai21", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai22, "moguai22", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai23, "moguai23", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai24, "moguai24", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai25, "moguai25", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai26, "moguai26", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai27, "moguai27", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai28, "moguai28", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai29, "moguai29", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai30, "moguai30", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai31, "moguai31", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai32, "moguai32", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai33, "moguai33", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai34, "moguai34", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai35, "moguai35", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai36, "moguai36", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai37, "moguai37", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai38, "moguai38", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai39, "moguai39", singleTile, piece);
		tiles.registerTileset(R.drawable.moguai40, "moguai40", singleTile, piece);
		tiles.registerTileset(R.drawable.tiaozhanwj01, "tiaozhanwj01", singleTile, piece);

		// mchong03 and mymochong01 are the only sheets with piecePlusTripleAuraAndPivotAndDirs, 3t
		// × 4t.
		tiles.registerTileset(R.drawable.mymochong01, "mymochong01", singleTile, piecePlusTripleAuraAndPivotAndDirs);

		// These are the four selection tiles that loadAll prepares at index 0. Each has a one-cell
		// grid with frames of one tile.
		tiles.registerTileset(R.drawable.ui_selectionshuang, "ui_selectionshuang", new Bounds2(1, 1), none);
		tiles.registerTileset(R.drawable.ui_selectionszise1, "ui_selectionszise1", new Bounds2(1, 1), none);
		tiles.registerTileset(R.drawable.ui_selectionshong, "ui_selectionshong", new Bounds2(1, 1), none);
		tiles.registerTileset(R.drawable.ui_selectionszise2, "ui_selectionszise2", new Bounds2(1, 1), none);

		// effect_miss1 shares the 8 × 2 grid of effect_heal2 and effect_poison1; effect_blood4 is
		// 7 × 2.
		tiles.registerTileset(R.drawable.effect_miss1, "effect_miss1", new Bounds2(8, 2), none);
		// The six zhuangtai sheets are 9 × 1 grids with frames of one tile.
		tiles.registerTileset(R.drawable.items_zhuangtai, "items_zhuangtai", new Bounds2(9, 1), none);
		tiles.registerTileset(R.drawable.items_zhuangtai01, "items_zhuangtai01", new Bounds2(9, 1), none);
		tiles.registerTileset(R.drawable.items_zhuangtai02, "items_zhuangtai02", new Bounds2(9, 1), none);
		tiles.registerTileset(R.drawable.items_zhuangtai03, "items_zhuangtai03", new Bounds2(9, 1), none);
		tiles.registerTileset(R.drawable.items_zhuangtai04, "items_zhuangtai04", new Bounds2(9, 1), none);
		tiles.registerTileset(R.drawable.items_zhuangtai05, "items_zhuangtai05", new Bounds2(9, 1), none);
		// These food, potion, task and jade item sheets all share an 8 × 1 grid with largePiece
		// frames, 3t × 3t.
		tiles.registerTileset(R.drawable.items_kfood01, "items_kfood01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_kyao01, "items_kyao01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_myao01, "items_myao01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_kyao02, "items_kyao02", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_yu02, "items_yu02", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_renwu01, "items_renwu01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_renwu02, "items_renwu02", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_renwu03, "items_renwu03", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_bao01, "items_bao01", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_yu03, "items_yu03", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_yu04, "items_yu04", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_yu05, "items_yu05", new Bounds2(8, 1), largePiece);
		tiles.registerTileset(R.drawable.items_yu06, "items_yu06", new Bounds2(8, 1), largePiece);
		// The last map sheets are named with .png, like the map sheets above, and use 4 × 4 or 1 ×
		// 1 grids.
		tiles.registerTileset(R.drawable.map_caodiban, "map_caodiban.png", new Bounds2(4, 4), none);
		tiles.registerTileset(R.drawable.map_hei, "map_hei.png", new Bounds2(1, 1), none);
		tiles.registerTileset(R.drawable.map_xing, "map_xing.png", new Bounds2(1, 1), none);
		tiles.registerTileset(R.drawable.map_rules, "map_rules.png", new Bounds2(4, 4), none);
	}

	// Logs the time spent since the previous step
	private static void logStep(final String step) {
		// Example: with lastTickMillis at 1000 and now at 1250, this logs "X ran for 250 ms." and
		// stores 1250, so the next step is timed from 1250.
		long now = System.currentTimeMillis();
		AppLog.log(step + " ran for " + (now - lastTickMillis) + " ms.");
		// Storing now keeps the logged durations consecutive. Without it, every step would report
		// the time since loadAll began.
		lastTickMillis = now;
	}

}
