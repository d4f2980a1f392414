/*
 * Wraps a player UUID and forwards balance reads and changes to the token service from
 * FlareTokens.get(), tagging each change with the player's name and the "api (3.x)" source label.
 * It stores no balance itself.
 */
package net.vallalor.flaretokens.API;

import dev.ixdaren.flaretokens.FlareTokens;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

@Deprecated
public class TokensPlayer {

	private UUID uuid;

	public static TokensPlayer warpPlayer(UUID uuid) {
		final TokensPlayer t = new TokensPlayer();
		t.uuid = uuid;
		return t;
	}

	public static TokensPlayer warpPlayer(Player player) {
		return warpPlayer(player.getUniqueId());
	}

	public TokensPlayer() {
	}

	public TokensPlayer(UUID p, int tokens) {
		this.uuid = p;
	}

	public UUID getPlayer() {
		return this.uuid;
	}

	public void setPlayer(UUID p) {
		this.uuid = p;
	}

	public int getTokens() {
		long balance = FlareTokens.get().tokens().balanceNow(uuid);
		// The service balance is a long, so larger values are capped: 3,000,000,000 returns
		// 2,147,483,647.
		return (balance > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) balance;
	}

	public void setTokens(int tokens) {
		FlareTokens.get().tokens().set(uuid, name(), tokens, "api (3.x)");
	}

	public void objectSetTokens(int tokens) {
		setTokens(tokens);
	}

	public void giveTokens(int tokens) {
		FlareTokens.get().tokens().give(uuid, name(), tokens, "api (3.x)");
	}

	public void removeTokens(int tokens) {
		FlareTokens.get().tokens().take(uuid, name(), tokens, false, "api (3.x)");
	}

	private String name() {
		// The name comes from Bukkit's offline-player lookup and can be null for a UUID the server
		// has never seen.
		OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
		return offlinePlayer.getName();
	}
}
