package gr.zaltelin.di.madgik.fernweh.data.catal;

/**
 * A visitor of a session, read from a ticket barcode, with the object read from an NFC tag.
 */
public class SessionUser {
    public String name;
    public String id;
    public SessionObject object;
}
