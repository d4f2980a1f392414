// Stand-in of the Paper 1.21 server API type org.bukkit.Sound: only the members FlareTokens calls,
// and a short list of the game's sounds (the real type has one constant per sound of the game).
package org.bukkit;

/**
 * Each constant is built here straight from its key string, with no lookup, unlike Paper, whose
 * constants are fetched from the server's sound registry.
 */
public interface Sound {
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = new Named("entity.experience_orb.pickup");
    Sound ENTITY_PLAYER_LEVELUP = new Named("entity.player.levelup");
    Sound ENTITY_ITEM_PICKUP = new Named("entity.item.pickup");
    Sound ENTITY_VILLAGER_YES = new Named("entity.villager.yes");
    Sound ENTITY_VILLAGER_NO = new Named("entity.villager.no");
    Sound ENTITY_VILLAGER_TRADE = new Named("entity.villager.trade");
    Sound ENTITY_ARROW_HIT_PLAYER = new Named("entity.arrow.hit_player");
    Sound ENTITY_FIREWORK_ROCKET_TWINKLE = new Named("entity.firework_rocket.twinkle");
    Sound ENTITY_ENDERMAN_TELEPORT = new Named("entity.enderman.teleport");
    Sound ENTITY_BAT_TAKEOFF = new Named("entity.bat.takeoff");
    Sound BLOCK_NOTE_BLOCK_PLING = new Named("block.note_block.pling");
    Sound BLOCK_NOTE_BLOCK_BELL = new Named("block.note_block.bell");
    Sound BLOCK_NOTE_BLOCK_CHIME = new Named("block.note_block.chime");
    Sound BLOCK_NOTE_BLOCK_HARP = new Named("block.note_block.harp");
    Sound BLOCK_NOTE_BLOCK_BASS = new Named("block.note_block.bass");
    Sound BLOCK_CHEST_OPEN = new Named("block.chest.open");
    Sound BLOCK_CHEST_CLOSE = new Named("block.chest.close");
    Sound BLOCK_ENDER_CHEST_OPEN = new Named("block.ender_chest.open");
    Sound BLOCK_BARREL_OPEN = new Named("block.barrel.open");
    Sound BLOCK_ANVIL_LAND = new Named("block.anvil.land");
    Sound BLOCK_ANVIL_USE = new Named("block.anvil.use");
    Sound BLOCK_AMETHYST_BLOCK_CHIME = new Named("block.amethyst_block.chime");
    Sound BLOCK_BEACON_ACTIVATE = new Named("block.beacon.activate");
    Sound BLOCK_ENCHANTMENT_TABLE_USE = new Named("block.enchantment_table.use");
    Sound BLOCK_LEVER_CLICK = new Named("block.lever.click");
    Sound UI_BUTTON_CLICK = new Named("ui.button.click");
    Sound UI_TOAST_CHALLENGE_COMPLETE = new Named("ui.toast.challenge_complete");
    Sound UI_TOAST_IN = new Named("ui.toast.in");
    Sound ITEM_BOOK_PAGE_TURN = new Named("item.book.page_turn");
    Sound ITEM_ARMOR_EQUIP_GOLD = new Named("item.armor.equip_gold");
    Sound ITEM_TOTEM_USE = new Named("item.totem.use");
    Sound AMBIENT_CAVE = new Named("ambient.cave");
    Sound MUSIC_DISC_CAT = new Named("music_disc.cat");
    Sound WEATHER_RAIN = new Named("weather.rain");

    /** A sound of the list, by its key in the game's sound registry. */
    final class Named implements Sound {
        private final String key;

        Named(String key) { this.key = key; }

        @Override public String toString() { return key; }
    }
}
