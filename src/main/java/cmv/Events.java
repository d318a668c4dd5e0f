/*
 * Hooks the server side of mod verification into game events and builds the operator command tree
 * for its settings. On player login the server sends a RequestModsPacket, and the client answers
 * with the mod ids from getMods. ModListPacket then judges that list through Settings and reports
 * the outcome through sendWebhook. The verify command reads and edits the shared static state in
 * Settings (webhook URL, whitelist, blacklist and their enforce flags), and after every change it
 * calls Settings.write so the data file stays in step with memory.
 */
package cmv;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber
public class Events {

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		// Only server-side players are asked. The request starts the exchange whose reply is
		// handled in ModListPacket.handleData.
		if(event.getEntity() instanceof ServerPlayer player)
			PacketDistributor.sendToPlayer(player, new RequestModsPacket());
	}
	
	@SuppressWarnings("unchecked")
	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		// Every branch below is attached to this one literal, which is registered with the
		// dispatcher only at the end of the method, so all subcommands must be added before that
		// call.
		var base = Commands.literal("verify");
		
		base.requires(Commands.hasPermission(2)).then(Commands.literal("webhook")
				.executes(context -> {
					// With no argument, reports the current URL, or says none is set when the
					// field is null.
					if(Settings.webhookURL == null) context.getSource().sendSuccess(() -> Component.literal("Webhook is not present"), false);
					else context.getSource().sendSuccess(() -> Component.literal("Webhook is " + Settings.webhookURL), false);
					// This value is the command's result: these handlers return 15 for success and
					// 0 for a refused or negative answer.
					return 15;
				}));
		// Second webhook branch, with a required url argument. StringArgumentType.string() accepts
		// a quoted value, so /verify webhook "" yields an empty string.
		base.requires(Commands.hasPermission(2)).then(Commands.literal("webhook")
				.then(Commands.argument("url", StringArgumentType.string())
				.executes(context -> {
					String url = StringArgumentType.getString(context, "url");
					// An empty url clears the webhook rather than storing an empty address. This
					// keeps null as the only "no webhook" value, which Settings.save omits and
					// sendWebhook checks for.
					if(url.isEmpty()) {
						Settings.webhookURL = null;
						Settings.write();
						// Passing true lets the change be broadcast to other operators and logged,
						// unlike the read-only replies, which pass false.
						context.getSource().sendSuccess(() -> Component.literal("Removed Webhook"), true);
						return 15;
					}
					Settings.webhookURL = url;
					Settings.write();
					context.getSource().sendSuccess(() -> Component.literal("Changed Webhook to " + url), true);
					return 15;
				})));
		
		// Reports the verdict Settings.check would give a client sending this id, including the
		// rule that mods installed on the server always pass.
		base.then(Commands.literal("check").then(Commands.argument("modId", StringArgumentType.string())
				.executes(context -> {
					String modId = StringArgumentType.getString(context, "modId");
					if(Settings.check(modId)) {
						context.getSource().sendSuccess(() -> Component.literal(modId + " is allowed"), false);
						return 15;
					} else {
						context.getSource().sendFailure(Component.literal(modId + " is not allowed"));
						return 0;
					}
				})));

		base.then(Commands.literal("whitelist")
				.executes(context -> {
					// A bare whitelist command reports whether the whitelist is enforced. A
					// disabled whitelist is sent as a failure, so the result is 0.
					if(Settings.enforceWhitelist) {
						context.getSource().sendSuccess(() -> Component.literal("Whitelist is enabled"), false);
						return 15;
					} else {
						context.getSource().sendFailure(Component.literal("Whitelist is disabled"));
						return 0;
					}
				})
				.then(Commands.argument("enforce", BoolArgumentType.bool())
						.executes(context -> {
							boolean enabled = BoolArgumentType.getBool(context, "enforce");
							// Setting the flag to its current value is refused and writes nothing
							// to disk.
							if(Settings.enforceWhitelist == enabled) {
								context.getSource().sendFailure(Component.literal("Whitelist is already " + (enabled ? "Enabled" : "Disabled")));
								return 0;
							}
							Settings.enforceWhitelist = enabled;
							Settings.write();
							context.getSource().sendSuccess(() -> Component.literal((enabled ? "Enabled" : "Disabled") + " Whitelist"), true);
							return 15;
						}))
				.then(Commands.literal("query")
						.executes(context -> {
							StringBuilder builder = new StringBuilder();
							builder.append("Whitelist:\n");
							boolean first = true;
							// Joins entries with a line break followed by a comma, so entries a
							// and b print as "Whitelist:", then "a", then ", b". Order follows
							// HashSet iteration, so the list is not sorted.
							for(var item : Settings.whitelist.get()) {
								if(first) first = false;
								else builder.append("\n, ");
								builder.append(item);
							}
							context.getSource().sendSuccess(() -> Component.literal(builder.toString()), false);
							return 15;
						}))
				.requires(Commands.hasPermission(2))
				.then(Commands.literal("add")
						.then(Commands.argument("modId", StringArgumentType.string())
								.executes(context -> {
									String modId = StringArgumentType.getString(context, "modId");
									// A mod id may not sit on both lists. Adding fails if the id
									// is already whitelisted or currently blacklisted, whether or
									// not either list is enforced.
									if(Settings.whitelist.contains(modId)) {
										context.getSource().sendFailure(Component.literal(modId + " is already on the Whitelist"));
										return 0;
									}
									if(Settings.blacklist.contains(modId)) {
										context.getSource().sendFailure(Component.literal("Unable to Whitelist " + modId + " because its on the Blacklist"));
										return 0;
									}
									// The set is changed in place, and then the whole settings tag
									// is rewritten to disk.
									Settings.whitelist.add(modId);
									Settings.write();
									context.getSource().sendSuccess(() -> Component.literal("Added " + modId + " to Whitelist"), true);
									return 15;
								})))
				.then(Commands.literal("remove")
						.then(Commands.argument("modId", StringArgumentType.string())
								.executes(context -> {
									String modId = StringArgumentType.getString(context, "modId");
									// Removing an id that is not on the list is reported as a
									// failure instead of silently succeeding.
									if(!Settings.whitelist.contains(modId)) {
										context.getSource().sendFailure(Component.literal(modId + " is not on the Whitelist"));
										return 0;
									}
									Settings.whitelist.remove(modId);
									Settings.write();
									context.getSource().sendSuccess(() -> Component.literal("Removed " + modId + " from the Whitelist"), true);
									return 15;
								})))
				.then(Commands.literal("check")
						.then(Commands.argument("modId", StringArgumentType.string())
								.executes(context -> {
									String modId = StringArgumentType.getString(context, "modId");
									// Unlike the top-level check, this tests only list membership
									// and ignores the enforce flag and installed mods.
									if(Settings.whitelist.contains(modId)) {
										context.getSource().sendSuccess(() -> Component.literal(modId + " is on the Whitelist"), false);
										return 15;
									}
									context.getSource().sendFailure(Component.literal(modId + " is not on the Whitelist"));
									return 0;
								}))));
		
		
		// Mirrors the whitelist branch with the roles of the two lists swapped.
		base.then(Commands.literal("blacklist")
				.executes(context -> {
					if(Settings.enforceBlacklist) {
						context.getSource().sendSuccess(() -> Component.literal("Blacklist is Enabled"), false);
						return 15;
					} else {
						context.getSource().sendFailure(Component.literal("Blacklist is Disabled"));
						return 0;
					}
				})
				.then(Commands.argument("enforce", BoolArgumentType.bool())
						.executes(context -> {
							boolean enabled = BoolArgumentType.getBool(context, "enforce");
							if(Settings.enforceBlacklist == enabled) {
								context.getSource().sendFailure(Component.literal("Blacklist is already " + (enabled ? "Enabled" : "Disabled")));
								return 0;
							}
							Settings.enforceBlacklist = enabled;
							Settings.write();
							context.getSource().sendSuccess(() -> Component.literal((enabled ? "Enabled" : "Disabled") + " Blacklist"), true);
							return 15;
						}))
				.then(Commands.literal("query")
						.executes(context -> {
							StringBuilder builder = new StringBuilder();
							builder.append("Blacklist:\n");
							boolean first = true;
							for(var item : Settings.blacklist.get()) {
								if(first) first = false;
								else builder.append("\n, ");
								builder.append(item);
							}
							context.getSource().sendSuccess(() -> Component.literal(builder.toString()), false);
							return 15;
						}))
				.requires(Commands.hasPermission(2))
				.then(Commands.literal("add")
						.then(Commands.argument("modId", StringArgumentType.string())
								.executes(context -> {
									String modId = StringArgumentType.getString(context, "modId");
									if(Settings.blacklist.contains(modId)) {
										context.getSource().sendFailure(Component.literal(modId + " is already on the Blacklist"));
										return 0;
									}
									// Same exclusivity rule as whitelist add, checked in the
									// opposite direction.
									if(Settings.whitelist.contains(modId)) {
										context.getSource().sendFailure(Component.literal("Unable to Blacklist " + modId + " because its on the Whitelist"));
										return 0;
									}
									Settings.blacklist.add(modId);
									Settings.write();
									context.getSource().sendSuccess(() -> Component.literal("Added " + modId + " to Blacklist"), true);
									return 15;
								})))
				.then(Commands.literal("remove")
						.then(Commands.argument("modId", StringArgumentType.string())
								.executes(context -> {
									String modId = StringArgumentType.getString(context, "modId");
									if(!Settings.blacklist.contains(modId)) {
										context.getSource().sendFailure(Component.literal(modId + " is not on the Blacklist"));
										return 0;
									}
									Settings.blacklist.remove(modId);
									Settings.write();
									context.getSource().sendSuccess(() -> Component.literal("Removed " + modId + " from the Blacklist"), true);
									return 15;
								})))
				.then(Commands.literal("check")
						.then(Commands.argument("modId", StringArgumentType.string())
								.executes(context -> {
									String modId = StringArgumentType.getString(context, "modId");
									if(Settings.blacklist.contains(modId)) {
										context.getSource().sendSuccess(() -> Component.literal(modId + " is on the Blacklist"), false);
										return 15;
									}
									context.getSource().sendFailure(Component.literal(modId + " is not on the Blacklist"));
									return 0;
								}))));
		
		event.getDispatcher().register(base);
	}
	
	/**
	 * Collects the mod id of every loaded mod on whichever side runs it. The client calls this to
	 * build its ModListPacket reply.
	 */
	public static List<String> getMods() {
		ArrayList<String> mods = new ArrayList<>();
		for(var mod : ModList.get().getMods())
			mods.add(mod.getModId());
		return mods;
	}
	
	/**
	 * Posts a single-message JSON body to the configured webhook, and does nothing when no webhook
	 * is set.
	 */
	public static void sendWebhook(String user, List<String> mods, boolean sucess) {
	    if (Settings.webhookURL == null) return;

	    // Example: a player named player1 who passes with 3 mods gives "player1 joined with 3
	    // mods". On failure, the list passed in holds only the rejected ids, each printed on its
	    // own line.
	    String content = user + " joined with " + mods.size() + " mods";
	    if(!sucess) {
		    content = user + " tried to join with restricted mods: ";
		    for(var item : mods)
		    	content += "\n- " + item;
	    }
	    String text = content;
	    // The HTTP call runs on a new thread so a slow or unreachable endpoint cannot stall the
	    // caller. Any exception is only printed.
	    new Thread(() -> {
	        try {
	            var url = new java.net.URL(Settings.webhookURL);
	            var connection = (java.net.HttpURLConnection) url.openConnection();

	            connection.setRequestMethod("POST");
	            connection.setDoOutput(true);
	            // Five-second limits on connecting and on reading bound how long each thread can
	            // hang.
	            connection.setConnectTimeout(5000);
	            connection.setReadTimeout(5000);
	            connection.setRequestProperty("Content-Type", "application/json");

	            // Backslashes are escaped first, because escaping them after the quote step would
	            // double the backslashes just added for quotes. Only these three characters are
	            // escaped.
	            String safe = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	            String json = "{\"content\":\"" + safe + "\"}";
	            try (java.io.OutputStream os = connection.getOutputStream()) {
	                os.write(json.getBytes());
	            }
	            // Opening the response stream makes the connection send the request and wait for a
	            // reply. Closing it releases the connection.
	            connection.getInputStream().close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }).start();
	}
}
