/*
 * Runs the WorldManager plug-in end to end by handing a script of console lines to a new
 * StandInServer and asserting on what it prints and on the YAML files it leaves behind. Script
 * verbs such as join, perm, move, money, as and tab drive simulated players, and every other line
 * runs as a console command. Expected strings keep the § colour codes, because messages are
 * captured exactly as sent. config() edits config.yml between runs, and it seeds the file from the
 * bundled default when the file is absent. A second run() in the same test starts a new server
 * over the same folder and so acts as a restart. has(), count() and file() are the shared
 * assertion helpers.
 */
package com.example.worldmanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Drives the plug-in through the stand-in server's console, as a user would. */
class WorldManagerPluginTest {

    /** Bob (admin) makes the portal "gate" over the blocks (0..2, 63, 0) of the main world. */
    private static final String GATE = """
            join Bob
            perm Bob worldmanager.admin
            mw create dest normal normal
            move Bob 0.5 64 0.5 0 90
            as Bob mw pos1
            move Bob 2.5 64 0.5 0 90
            as Bob mw pos2
            """;

    /**
     * JUnit gives each test a fresh empty folder, so tests share no worlds or data files; world
     * folders ("world", "gone", "old") and plugins/WorldManager all resolve directly inside it.
     */
    @TempDir
    Path dir;

    /**
     * Starts one server over dir, feeds it the whole script and returns everything it printed once
     * the script is used up. vault decides whether the Vault economy is offered. Each call is a
     * separate server start, so a later call reads the files an earlier one wrote.
     */
    private String run(boolean vault, String console) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream flushes on each println and encodes UTF-8, matching the decoding below, so
        // the § codes come back intact.
        new StandInServer(dir.toFile(), new PrintStream(bytes, true, UTF_8), vault)
                .run(new BufferedReader(new StringReader(console)));
        return bytes.toString(UTF_8);
    }

    /**
     * Most tests need the economy, so Vault is present by default.
     */
    private String run(String console) throws Exception {
        return run(true, console);
    }

    /** Replaces each pair of texts in config.yml (the default one before the first start). */
    private void config(String... replacements) throws IOException {
        // The server is not running while this edits the file, so the next run starts from the
        // edited text.
        Path file = dir.resolve("plugins/WorldManager/config.yml");
        // Before the first run the file does not exist yet, so the config.yml bundled on the test
        // classpath is the starting text; after a run, the plug-in's saved copy is edited instead.
        String text = Files.exists(file) ? Files.readString(file)
                : new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8);
        // Arguments come in (search, replacement) pairs applied in order with String.replace, so
        // every literal occurrence changes; a search text that is absent changes nothing and
        // raises no error, and an odd count throws ArrayIndexOutOfBoundsException. Example:
        // ("world-costs: {}", "world-costs:\n  dest: 40.5") turns the empty map into a one-entry
        // map.
        for (int i = 0; i < replacements.length; i += 2) text = text.replace(replacements[i], replacements[i + 1]);
        // Needed before the first run, when plugins/WorldManager does not exist yet.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Each part is checked on its own, so the order between parts is not checked, but a part with
     * embedded newlines does pin those lines as adjacent. The whole output is the failure message,
     * so a failure shows the full console log.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), out);
    }

    /**
     * Counts non-overlapping literal matches: Pattern.quote keeps characters such as [ ] and .
     * literal, and limit -1 keeps trailing empty pieces so a match at the very end still counts.
     * Example: "x;y;" split on ";" gives ["x", "y", ""], so 3 - 1 = 2.
     */
    private static int count(String out, String part) {
        return out.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * Files.readString throws NoSuchFileException if the plug-in never wrote the named file.
     */
    private String file(String name) throws IOException {
        return Files.readString(dir.resolve("plugins/WorldManager/" + name));
    }

    @Test
    void enableWritesDataFilesAndListsWorlds() throws Exception {
        // Only startup and one listing happen here, so both data files checked below must come
        // from enabling.
        String out = run("mw list\n");
        has(out, "CONSOLE: §b=== Loaded Worlds ===\nCONSOLE: §7- §aworld\n");
        assertTrue(file("config.yml").contains("void-protection"));
        assertTrue(file("portals.yml").contains("portals"));
    }

    @Test
    void withoutVaultThePluginDisablesItself() throws Exception {
        // With vault false the plug-in disables itself, so the server refuses mw instead of
        // running it.
        String out = run(false, "mw list\n");
        has(out, "SEVERE: Disabled due to no Vault dependency found!",
                "CONSOLE: Cannot execute command 'mw' in plugin WorldManager v12.6 - plugin is disabled.");
    }

    @Test
    void helpForNoOrUnknownSubCommand() throws Exception {
        // A bare mw and an unknown sub-command (fly) each print the help once, so the count is 2.
        String out = run("mw\nmw fly\n");
        assertEquals(2, count(out, "=== WorldManager Help ==="), out);
    }

    @Test
    void createMakesWorldsOfEachStyle() throws Exception {
        // Every "    pvp: true" line gains a following flat style section with keepInventory true
        // and pvp false, which world f below must pick up.
        config("    pvp: true", "    pvp: true\n  flat:\n    keepInventory: true\n    pvp: false");
        String out = run("mw create v the_end void\nmw create f nether flat\n");
        // The void world gets bedrock at (0, 64, 0) and its spawn one block above, at (0, 65, 0).
        // The flat world gets structures off and the flat section's settings.
        has(out, "world v created: environment THE_END, type NORMAL, generator VoidChunkGenerator",
                "world v: block (0, 64, 0) set to BEDROCK\n[server] world v: spawn set to (0, 65, 0)",
                "world f created: environment NETHER, type FLAT, generator none, structures false",
                "world f: game rule keepInventory set to true",
                "world f: pvp set to false",
                "CONSOLE: §a[WorldManager] World §ef §ahas been created!");
        // Worlds are saved as name:ENVIRONMENT:style entries in creation order, which is what a
        // restart rebuilds from.
        assertTrue(file("config.yml").contains("- v:THE_END:void\n- f:NETHER:flat"), file("config.yml"));
    }

    @Test
    void createRefusesBadInput() throws Exception {
        // A bare folder in the world container counts as a taken name, even though no world 'old'
        // is loaded.
        Files.createDirectories(dir.resolve("old"));
        // In order, the lines try: style missing, a loaded name, a folder name, a bad environment,
        // a bad style, then a player without permission; none may create world a.
        String out = run("""
                mw create a normal
                mw create world normal normal
                mw create old normal normal
                mw create a space normal
                mw create a normal round
                join Ann
                as Ann mw create a normal normal
                """);
        has(out, "CONSOLE: §cUsage: /mw create",
                "A world named 'world' already exists!",
                "A world named 'old' already exists!",
                "Invalid environment!",
                "Invalid style!",
                "Ann: §c[WorldManager] You do not have permission");
        assertFalse(out.contains("world a created"), out);
    }

    @Test
    void tpChargesNonAdminsOrRefusesThemAndAdminsSendFree() throws Exception {
        config("world-costs: {}", "world-costs:\n  dest: 40.5");
        String out = run("""
                mw create dest normal normal
                join Ann
                perm Ann worldmanager.use
                as Ann mw tp dest
                money Ann 100
                as Ann mw tp dest
                join Bob
                perm Bob worldmanager.admin
                as Bob mw tp dest Bob
                """);
        // Ann first has 0 and is refused. With 100 she pays 40.5, leaving 100 - 40.5 = 59.5. Bob,
        // an admin sending himself, pays nothing, so exactly one payment and one teleport of Ann
        // appear.
        has(out, "You need 40.5 to go there, but you only have 0.0!",
                "[server] Ann paid 40.5, balance 59.5\nAnn: §a[WorldManager] 40.5 has been taken",
                "Bob teleported to dest");
        assertEquals(1, count(out, "Ann teleported to dest"), out);
        assertEquals(1, count(out, "paid"), out);
    }

    @Test
    void tpRefusesBadInput() throws Exception {
        // With only worldmanager.use, Ann is refused both before that permission and when naming
        // another player (Bob), giving two refusals. The console may name a target, but Zed is
        // offline, and without a target the console is rejected as not a player.
        String out = run("""
                join Ann
                as Ann mw tp world
                perm Ann worldmanager.use
                as Ann mw tp
                as Ann mw tp mars
                as Ann mw tp world Bob
                mw tp world Zed
                mw tp world
                """);
        assertEquals(2, count(out, "Ann: §c[WorldManager] You do not have permission"), out);
        has(out, "Ann: §cUsage: /mw tp", "World 'mars' does not exist!", "CONSOLE: §c[WorldManager] Player 'Zed' is not online!",
                "CONSOLE: §c[WorldManager] Only players can use this command!");
        assertFalse(out.contains("teleported to"), out);
    }

    @Test
    void deleteMovesPlayersAndWipesWorld() throws Exception {
        // Cost and game mode entries for gone are seeded, so the last check proves delete strips
        // every mention of the world from config.yml, not just the world list.
        config("world-costs: {}", "world-costs:\n  gone: 5", "world-gamemodes: {}", "world-gamemodes:\n  gone: CREATIVE");
        String out = run("""
                mw create gone normal flat
                join Ann
                mw tp gone Ann
                mw delete gone
                mw delete gone
                mw delete
                mw delete world
                """);
        // Ann is sent to the main world's spawn before gone unloads. The repeated delete finds no
        // world, and the main world refuses to unload, so its folder stays.
        has(out, "Ann teleported to world (0.0, 64.0, 0.0)",
                "[server] world gone unloaded",
                "CONSOLE: §aWorld files wiped from disk.",
                "World 'gone' does not exist!",
                "CONSOLE: §cUsage: /mw delete",
                "CONSOLE: §cWorld 'world' could not be unloaded.");
        assertEquals(1, count(out, "wiped"), out);
        assertFalse(Files.exists(dir.resolve("gone")));
        assertTrue(Files.exists(dir.resolve("world")));
        assertFalse(file("config.yml").contains("gone"), file("config.yml"));
    }

    @Test
    void statusShowsPlayersAndGameModes() throws Exception {
        // The flat style defaults to ADVENTURE, while normal stays SURVIVAL.
        config("  normal: SURVIVAL", "  normal: SURVIVAL\n  flat: ADVENTURE");
        String out = run("""
                mw create f normal flat
                mw create c normal normal
                mw gamemode c spectator
                join Ann
                mw status
                """);
        // world shows SURVIVAL from its normal style and f shows ADVENTURE from the flat style. c
        // shows SPECTATOR from its own override, which wins over its normal style. Only Ann is
        // online, and she is in world.
        has(out, "• world §7- Players: §e1 §7| Default GameMode: §eSURVIVAL",
                "• f §7- Players: §e0 §7| Default GameMode: §eADVENTURE",
                "• c §7- Players: §e0 §7| Default GameMode: §eSPECTATOR");
    }

    @Test
    void gamemodeIsSavedOrRefused() throws Exception {
        // Mode names match regardless of case, so Creative is stored as CREATIVE under
        // world-gamemodes.
        String out = run("""
                mw gamemode world Creative
                mw gamemode world
                mw gamemode mars creative
                mw gamemode world flying
                join Ann
                as Ann mw gamemode world survival
                """);
        has(out, "default gamemode for §eworld §ato §bCREATIVE");
        assertTrue(file("config.yml").contains("world-gamemodes:\n  world: CREATIVE"), file("config.yml"));
        has(out, "CONSOLE: §cUsage: /mw gamemode",
                "World 'mars' is not loaded",
                "CONSOLE: §cInvalid gamemode!",
                "Ann: §c[WorldManager] You do not have permission");
    }

    @Test
    void gameModeFollowsOverrideThenStyleThenSurvival() throws Exception {
        // The normal style gives ADVENTURE, and flat is given FLYING, which is no GameMode value.
        config("  normal: SURVIVAL", "  normal: ADVENTURE\n  flat: FLYING");
        String out = run("""
                mw create f normal flat
                mw create c normal void
                mw gamemode c creative
                join Ann
                mw tp f Ann
                mw tp c Ann
                join Bob
                perm Bob worldmanager.admin
                mw tp c Bob
                """);
        // Ann joining the main world gets ADVENTURE. In f, FLYING sets no mode, so her next server
        // line is the following teleport. In c, the CREATIVE override applies, and the void spawn
        // is at y 65.
        has(out, "Ann joined at world (0.0, 64.0, 0.0) facing (0.0, 0.0)\n[server] Ann game mode set to ADVENTURE",
                "Ann teleported to f (0.0, 64.0, 0.0) facing (0.0, 0.0)\n[server] Ann teleported",
                "Ann teleported to c (0.0, 65.0, 0.0) facing (0.0, 0.0)\n[server] Ann game mode set to CREATIVE");
        // Bob holds worldmanager.admin and is also sent to c, yet his mode must stay untouched.
        assertFalse(out.contains("Bob game mode set to CREATIVE"), out);
    }

    @Test
    void musicPlaysForStylesThatHaveIt() throws Exception {
        // Adds music for flat with a real sound and for void with a name that is not in Sound.
        config("music:\n", "music:\n  flat:\n    enabled: true\n    sound: MUSIC_CREATIVE\n  void:\n    enabled: true\n    sound: NO_SUCH_SOUND\n");
        String out = run("""
                mw create f normal flat
                mw create v normal void
                join Ann
                mw tp f Ann
                mw tp v Ann
                """);
        // Entering f stops MUSIC_CREATIVE, then plays it there. The void world's unknown sound
        // yields neither, so only one stop appears.
        has(out, "MUSIC_CREATIVE stopped for Ann\n[server] Ann hears MUSIC_CREATIVE at f");
        assertEquals(1, count(out, "stopped for"), out);
    }

    @Test
    void tabCompletesEachArgument() throws Exception {
        // In a text block \s is a space, so lines ending in \s end with an empty argument and ask
        // for every option at that position. The other lines complete a partial last word: s gives
        // survival and spectator, and n gives normal and nether.
        String out = run(GATE + """
                as Bob mw portal create gate false
                tab console mw\s
                tab console mw t
                tab console mw gamemode d
                tab console mw gamemode dest s
                tab Bob mw tp dest\s
                tab console mw create x n
                tab console mw create x normal\s
                tab console mw portal\s
                tab console mw portal delete\s
                tab console mw portal create door\s
                """);
        // The portal create line expects false followed by further options, hence the trailing
        // space in its match.
        has(out, "completions: create tp delete status list pos1 pos2 portal gamemode\n",
                "completions: tp\n",
                "completions: dest\n",
                "completions: survival spectator\n",
                "completions: Bob\n",
                "completions: normal nether\n",
                "completions: normal void flat\n",
                "completions: create settarget delete\n",
                "completions: gate\n",
                "completions: false ");
    }

    @Test
    void positionsAreTheBlocksLookedAt() throws Exception {
        // GATE set both positions looking straight down (pitch 90) from y 64, so the block hit is
        // at y 63, with x 0.5 flooring to 0 and 2.5 to 2. At pitch 0, Bob looks level and hits no
        // block within reach.
        String out = run(GATE + """
                move Bob 0.5 64 0.5 0 0
                as Bob mw pos1
                mw pos1
                join Ann
                as Ann mw pos2
                """);
        has(out, "Bob: §a[WorldManager] Position 1 set to: (0, 63, 0)",
                "Bob: §a[WorldManager] Position 2 set to: (2, 63, 0)",
                "Bob: §cYou must look at a block within 5 blocks",
                "CONSOLE: §c[WorldManager] Only players can use this command!",
                "Ann: §c[WorldManager] You do not have permission");
    }

    @Test
    void portalCreateSavesTheBoxOrRefuses() throws Exception {
        // Bob first tries before any positions exist. The only create that succeeds is "Gate
        // none", yet the message and portals.yml show gate with permission false. Later, pos2 is
        // moved to dest while pos1 stays in world, so door is refused.
        String out = run("""
                join Bob
                perm Bob worldmanager.admin
                as Bob mw portal create gate false
                """ + GATE + """
                as Bob mw portal create Gate none
                as Bob mw portal
                as Bob mw portal create gate
                mw portal create gate false
                mw tp dest Bob
                move Bob 0.5 64 0.5 0 90
                as Bob mw pos2
                as Bob mw portal create door false
                """);
        has(out, "Bob: §aPortal 'gate' created with permission: §efalse",
                "Bob: §cYou must set both /mw pos1 and /mw pos2",
                "Bob: §cBoth positions must be in the same world!",
                "Bob: §cUsage: /mw portal [create/settarget/delete]",
                "Bob: §cUsage: /mw portal create",
                "CONSOLE: §c[WorldManager] Only players can use this command!");
        // The box stores the min and max of each axis over the two positions, (0..2, 63, 0), and
        // the permission as the quoted string 'false'.
        assertTrue(file("portals.yml").contains("""
                  gate:
                    world: world
                    minX: 0
                    maxX: 2
                    minY: 63
                    maxY: 63
                    minZ: 0
                    maxZ: 0
                    permission: 'false'
                """), file("portals.yml"));
        assertFalse(file("portals.yml").contains("door"));
    }

    @Test
    void walkingIntoPortalsTeleportsOrRefuses() throws Exception {
        // Bob sets gate's target where he stands in dest, facing (90, 10). Ann steps into block
        // (1, 63, 0) inside the gate and, in this order, lands on that exact spot, takes dest's
        // CREATIVE override, hears the flap sound and is told the portal name.
        String out = run(GATE + """
                as Bob mw portal create gate false
                mw tp dest Bob
                move Bob 3.5 64 4.5 90 10
                as Bob mw portal settarget gate
                as Bob mw portal settarget door
                join Ann
                mw gamemode dest creative
                move Ann 1.5 63 0.5
                """);
        has(out, "Bob: §cPortal 'door' does not exist!");
        assertTrue(out.contains("""
                [server] Ann teleported to dest (3.5, 64.0, 4.5) facing (90.0, 10.0)
                [server] Ann game mode set to CREATIVE
                [server] Ann hears ENTITY_ENDER_DRAGON_FLAP at dest (3.5, 64.0, 4.5) facing (90.0, 10.0)
                Ann: §a[Portal] Whoosh! You have been teleported via gate.
                """), out);
    }

    @Test
    void portalRefusesWithoutPermissionOrTarget() throws Exception {
        // At (0, 63, 0) Ann lacks vip.rank. After vip is recreated with false and no target,
        // stepping to (1, 63, 0) reports the missing target. The move to z 0.2 stays in that same
        // block and must not repeat the message.
        String out = run(GATE + """
                as Bob mw portal create vip vip.rank
                join Ann
                move Ann 0.5 63 0.5
                as Bob mw portal create vip false
                move Ann 1.5 63 0.5
                move Ann 1.5 63 0.2
                """);
        has(out, "Ann: §c[Portal] You do not have the required rank");
        assertEquals(1, count(out, "Ann: §cThis portal doesn't have a target"), out);
        assertFalse(out.contains("Ann teleported"), out);
    }

    @Test
    void portalDeleteRemovesIt() throws Exception {
        // Gate matches the portal gate regardless of case, so the second delete finds nothing.
        String out = run(GATE + """
                as Bob mw portal create gate false
                mw portal delete Gate
                mw portal delete gate
                """);
        has(out, "CONSOLE: §aPortal deleted.\nCONSOLE: §cPortal not found.");
        assertFalse(file("portals.yml").contains("gate"));
    }

    @Test
    void voidRescueOnlyInProtectedVoidWorlds() throws Exception {
        // Ann drops below zero twice in the main world, then twice in void world v. Only in v, and
        // there once, is she rescued: her fall distance is reset, she is moved to v's spawn (0,
        // 65, 0), told, and given a sound.
        String out = run("""
                mw create v normal void
                join Ann
                move Ann 0.5 -1 0.5
                move Ann 0.5 -3 0.5
                mw tp v Ann
                move Ann 0.5 -1 0.5
                move Ann 0.5 -3 0.5
                """);
        assertTrue(out.contains("""
                [server] Ann fall distance set to 0.0
                [server] Ann teleported to v (0.0, 65.0, 0.0) facing (0.0, 0.0)
                Ann: §a[WorldManager] Saved from the void!
                [server] Ann hears ENTITY_ENDERMAN_TELEPORT at v"""), out);
        assertEquals(1, count(out, "Saved from the void"), out);

        // Sets every "enabled: true" line in the saved config to false; after this restart, which
        // reloads v, the same drops must rescue nobody.
        config("enabled: true\n", "enabled: false\n");
        out = run("join Ann\nmw tp v Ann\nmove Ann 0.5 -1 0.5\nmove Ann 0.5 -3 0.5\n");
        assertFalse(out.contains("Saved from the void"), out);
    }

    @Test
    void restartLoadsSavedWorldsAndPortals() throws Exception {
        // The first run leaves worlds dest and v and portal gate on disk, and the second run must
        // rebuild them from those files.
        run(GATE + "as Bob mw portal create gate false\nmw create v normal void\n");
        String out = run("mw list\ntab console mw portal delete \n");
        // v returns with its void generator and keepInventory false and is listed. gate is offered
        // when completing portal delete, so portals.yml was read back.
        has(out, "world v loaded: environment NORMAL, type NORMAL, generator VoidChunkGenerator",
                "world v: game rule keepInventory set to false",
                "CONSOLE: §7- §av\n",
                "completions: gate\n");
    }
}
