/*
 * Relays a game message to AU on the shared GAuthClient connection. The payload bytes in info are
 * forwarded unchanged. For qtype 1 and 4 the same bytes are also parsed into private typed fields,
 * which are used only for the success log. Nothing is sent back when forwarding fails.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

public final class Game2AU extends Protocol {
    public int userid;
    public int qtype;
    /**
     * Payload forwarded byte for byte; marshal writes only this field, never the typed fields
     * parsed from it.
     */
    public Octets info = new Octets();
    public int reserved;
    private int touserid;
    private Octets fromusername = new Octets();
    private Octets tousername = new Octets();
    private int mail_template_id;
    private int cash;
    private int cash_after_discount;
    private int merchant_id;

    @Override
    public OctetsStream marshal(OctetsStream os) {
        os.marshal(this.userid);
        os.marshal(this.qtype);
        os.marshal(this.info);
        os.marshal(this.reserved);
        return os;
    }

    @Override
    public OctetsStream unmarshal(OctetsStream os)
            throws MarshalException {
        this.userid = os.unmarshal_int();
        this.qtype = os.unmarshal_int();
        
        // Reads the whole info block, then rolls back to the mark so the same bytes can be parsed
        // again field by field below.
        os.Begin();
        os.unmarshal(this.info);
        os.Rollback();
        if (this.qtype == 1) {
            // Skips info's length prefix. The typed fields must fill info exactly, or reserved is
            // read from the wrong offset.
            os.uncompact_uint32();
            this.touserid = os.unmarshal_int();
            os.unmarshal(this.fromusername);
            os.unmarshal(this.tousername);
            this.mail_template_id = os.unmarshal_int();     
        }else if (this.qtype == 4) {
            os.uncompact_uint32();
            this.cash = os.unmarshal_int();
            this.cash_after_discount = os.unmarshal_int();
            this.merchant_id = os.unmarshal_int();
        } else {
            // Any other qtype has no inner layout here, so info is simply read a second time to
            // move past it.
            os.unmarshal(this.info);
        }

        this.reserved = os.unmarshal_int();
        return os;
    }

    public Object clone() {
        try {
            Game2AU o = (Game2AU) super.clone();
            // info gets its own clone; super.clone alone would leave the original and the copy
            // sharing one Octets object.
            o.info = (Octets) this.info.clone();
            return o;
        } catch (Exception ex) {
            return null;
        }
    }

    public void Process(Manager manager, Session session)
            throws ProtocolException {
        // When Send returns false (no session, or bl_keepalive false for this type) the message is
        // dropped without a log or a reply.
        if (!GAuthClient.GetInstance().Send(this))
        {
        }
        else
        {
            try {
                // Only qtype 1, 4 and 6 are logged; qtype 6 logs just userid because no fields are
                // parsed for it.
                if (this.qtype == 1) {
                    AuAgentServer.GetLog().info("Receive SendInvitationByMail from link, user(userid = " + this.userid + " username = " + fromusername.getString()
                        + " ) qtype = " + this.qtype + " invite user( userid = " + this.touserid 
                        + " username = " + tousername.getString() + " ), and send Game2AU to AU successfully. mail_template_id = " + this.mail_template_id
                        );
                } else if (this.qtype == 4) {
                    AuAgentServer.GetLog().info("Receive QuickPay from link, user(userid = " + this.userid  
                        + " ) qtype = " + this.qtype + " cash = " + this.cash + " ,cash_after_discount = " + this.cash_after_discount + ", merchant_id = " + this.merchant_id
                        + " ), and send Game2AU to AU successfully.");
                } else if (this.qtype == 6) {
                    AuAgentServer.GetLog().info("Receive GetQuickPay from link, user(userid = " + this.userid  
                        + " ) qtype = " + this.qtype + ", and send Game2AU to AU successfully.");
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
