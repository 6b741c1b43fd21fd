/**
 * Stand-in for the SMS billing SDK's product info (the SDK itself is not available). It only
 * describes the product that SmsBilling.createPurchase was asked for: the text and number of the
 * SMS, how many messages and their price. Whether a purchase is paid is decided by sending the
 * SMS through the host's javax.wireless.messaging, never here.
 */
public class MenuState {

    private final String smsText;
    private final String smsNumber;
    private final int count;
    private final int price;
    private final String description;

    MenuState(String smsText, String smsNumber, int count, int price, String description) {
        this.smsText = smsText;
        this.smsNumber = smsNumber;
        this.count = count;
        this.price = price;
        this.description = description;
    }

    /** Payload of each paid message. */
    public String getSmsText() {
        return smsText;
    }

    /** Number the paid messages go to. */
    public String getSmsNumber() {
        return smsNumber;
    }

    /** Payload of the free first message. */
    public String getFreeSmsText() {
        return smsText + "F";
    }

    /** Number of the free first message. */
    public String getFreeSmsNumber() {
        return smsNumber;
    }

    /** Messages to send. */
    public int getCount() {
        return count;
    }

    /** Price of one message, in yuan. */
    public int getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
