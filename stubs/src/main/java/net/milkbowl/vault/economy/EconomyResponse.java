// Stand-in of Vault's API type net.milkbowl.vault.economy.EconomyResponse: the outcome of one deposit or withdrawal.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE }

    public final ResponseType type;

    public EconomyResponse(ResponseType type) { this.type = type; }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }
}
