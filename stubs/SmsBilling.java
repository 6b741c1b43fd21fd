/**
 * Stand-in for the SMS billing SDK's factory (the SDK itself is not available). It composes the
 * product info from the game, channel and product codes it is given; it sends nothing and grants
 * nothing. The game sends the SMS itself through javax.wireless.messaging, which delivers nothing
 * under MicroEmulator, so every purchase ends unpaid.
 */
public class SmsBilling {

    /**
     * Product info for one purchase.
     *
     * @param gameId      game code
     * @param channelId   distribution channel
     * @param version     SDK version code
     * @param subChannel  sub-channel code
     * @param productCode product to buy ("2" items, "4" the unlock)
     */
    public static MenuState createPurchase(String gameId, String channelId, String version,
            String subChannel, String productCode) {
        if (gameId == null || productCode == null) {
            throw new IllegalArgumentException("game and product codes are required");
        }
        int code = Integer.parseInt(productCode);
        String text = gameId + channelId + version + subChannel + productCode;
        String number = "1066" + gameId + channelId;
        return new MenuState(text, number, code == 4 ? 2 : 1, 2, "product " + productCode);
    }
}
