/*
 * Runs the mod end to end on a server started in a temporary folder, feeding it console lines and
 * checking the exact text each line prints. A loopback HTTP receiver puts webhook posts into a
 * queue. Its handler waits on the answer future before replying, so a test can hold the webhook's
 * reply and see whether a join waits for it. Each test begins with reset settings, a fresh server
 * and a fresh receiver.
 */
package cmv;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ModVerifyTest {

	@TempDir
	Path folder;
	final List<String> output = new ArrayList<>();
	/**
	 * Bodies are added only after the 204 reply is sent, so an empty queue means the request is
	 * still held or was never made.
	 */
	final LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
	/**
	 * Already complete by default, so the handler replies at once; a test swaps in an open future
	 * to hold each reply.
	 */
	CompletableFuture<?> answer = CompletableFuture.completedFuture(null);
	HttpServer receiver;
	String url;
	MinecraftServer server;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the url.
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context catches every path, including the /hook in the url.
		receiver.createContext("/", exchange -> {
			var body = new String(exchange.getRequestBody().readAllBytes());
			answer.join();
			// A length of -1 sends the 204 with no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
			posts.add(body);
		});
		receiver.start();
		url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
		restart();
	}

	@AfterEach
	void stop() {
		receiver.stop(0);
	}

	// Settings is static: each start begins from the defaults
	void restart() throws Exception {
		Settings.webhookURL = null;
		Settings.whitelist = new Settings.ModsList(new HashSet<>());
		Settings.blacklist = new Settings.ModsList(new HashSet<>());
		Settings.enforceWhitelist = Settings.enforceBlacklist = false;
		// The same folder is used on each start, so a restart reads the rules file that the
		// previous start wrote.
		server = new MinecraftServer(folder, output::add);
		server.start();
	}

	/**
	 * Clears earlier output so the copy holds only what these lines printed; the copy is needed
	 * because output keeps changing.
	 */
	List<String> run(String... lines) {
		output.clear();
		for(var line : lines) server.console(line);
		return List.copyOf(output);
	}

	// Pairs of a command (after the prefix) and its one reply
	void assertReplies(String prefix, String... pairs) {
		// The command is the assertion message, so a failure names its step. For example, prefix
		// "verify " with pair "check xray", "xray is allowed" runs verify check xray and expects
		// that single line.
		for(int i = 0; i < pairs.length; i += 2)
			assertEquals(List.of(pairs[i + 1]), run(prefix + pairs[i]), prefix + pairs[i]);
	}

	@Test
	void joinWithAllowedModsStaysAndTellsTheWebhookOnceItIsSet() throws Exception {
		run("join Alex jei", "verify webhook \"" + url + "\"");
		// Holds the webhook reply for up to 5 seconds; the timeout then releases it, so a failing
		// test cannot leave the receiver stuck.
		answer = new CompletableFuture<>().completeOnTimeout(null, 5, SECONDS);
		// The webhook answers after the join
		assertEquals(List.of(), run("join Alex minecraft neoforge mod_verify jei"));
		// The queue is empty because the held handler has not replied, and the join made before
		// the webhook was set posted nothing.
		assertTrue(posts.isEmpty());
		answer.complete(null);
		// Four ids were sent with the join, hence 4 mods; the poll waits up to 5 seconds for the
		// released reply.
		assertEquals("{\"content\":\"Alex joined with 4 mods\"}", posts.poll(5, SECONDS));
	}

	@Test
	void joinWithRestrictedModIsDisconnectedAndTheWebhookListsItEscaped() throws Exception {
		run("verify blacklist add xray", "verify blacklist true", "verify webhook \"" + url + "\"");
		// The name carries a quote and a backslash; only xray is listed, because jei is on no
		// list.
		assertEquals(List.of("S\"t\\eve was disconnected: Restricted Mods: xray"), run("join S\"t\\eve jei xray"));
		// The JSON body escapes the name's quote and backslash with a backslash each, and writes
		// the line break before the dash as a \n escape.
		assertEquals("{\"content\":\"S\\\"t\\\\eve tried to join with restricted mods: \\n- xray\"}", posts.poll(5, SECONDS));
	}

	@Test
	void startWritesRulesWhenMissingAndReadsThemBack() throws Exception {
		// The rules file exists right after the first start, before any command has changed a
		// rule.
		assertTrue(Files.exists(folder.resolve("CMV.dat")));
		assertReplies("verify webhook", "", "Webhook is not present", " \"" + url + "\"", "Changed Webhook to " + url);
		run("verify whitelist add jei", "verify blacklist add xray", "verify blacklist true");
		// Settings are reset to defaults before the new start, so every reply below must come from
		// the file.
		restart();
		assertReplies("verify ", "blacklist", "Blacklist is Enabled", "whitelist", "Whitelist is disabled", "whitelist query", "Whitelist:\njei",
				"blacklist query", "Blacklist:\nxray", "webhook", "Webhook is " + url, "webhook \"\"", "Removed Webhook");
	}

	@Test
	void checkAllowsInstalledModsAndEnforcesEachListOnlyWhenEnabled() {
		// neoforge is blacklisted here but installed on the server, which is why check still
		// allows it once the blacklist is on.
		run("verify blacklist add xray", "verify blacklist add neoforge");
		assertReplies("verify ", "check xray", "xray is allowed", "blacklist true", "Enabled Blacklist",
				"check xray", "xray is not allowed", "check neoforge", "neoforge is allowed",
				"check jei", "jei is allowed", "whitelist true", "Enabled Whitelist",
				"check jei", "jei is not allowed", "whitelist add jei", "Added jei to Whitelist", "check jei", "jei is allowed");
	}

	/**
	 * The third column is the state word each list prints when enabled: the whitelist prints it in
	 * lower case, the blacklist capitalised.
	 */
	@ParameterizedTest
	@CsvSource({"Whitelist, Blacklist, enabled", "Blacklist, Whitelist, Enabled"})
	void listCommandsAndRefusals(String list, String other, String enabled) {
		// Puts xray on the other list, so adding it to this one is refused.
		run("verify " + other.toLowerCase() + " add xray");
		assertReplies("verify " + list.toLowerCase(), " false", list + " is already Disabled", " true", "Enabled " + list,
				" true", list + " is already Enabled", "", list + " is " + enabled,
				" add jei", "Added jei to " + list, " add jei", "jei is already on the " + list,
				" add xray", "Unable to " + list + " xray because its on the " + other, " query", list + ":\njei",
				" check jei", "jei is on the " + list, " remove jei", "Removed jei from the " + list,
				" remove jei", "jei is not on the " + list, " check jei", "jei is not on the " + list);
	}

	@Test
	void verifyNeedsPermissionLevelTwo() {
		// At level 1 the verify node fails its requirement, so the line reads as an unknown
		// command.
		server.runCommand("verify check jei", new CommandSourceStack(1, output::add));
		server.runCommand("verify check jei", new CommandSourceStack(2, output::add));
		assertEquals(List.of("Unknown or incomplete command: verify check jei", "jei is allowed"), output);
	}
}
