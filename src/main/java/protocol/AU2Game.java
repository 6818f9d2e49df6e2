/*
 * Carries a per-user result (userid, qtype, info, retcode, reserved) and relays it unchanged to
 * the link session that holds that user. marshal and unmarshal handle the fields in the same
 * order, which the wire format depends on. Process looks the user up in the AuAgentServer user map
 * and forwards this same object.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

public final class AU2Game extends Protocol
{
	public int userid;
	public int qtype;
	public Octets info=new Octets();
	public int retcode;
    public int reserved;

	public OctetsStream  marshal(OctetsStream _os_)
	{
                _os_.marshal( userid );
		_os_.marshal( qtype );
		_os_.marshal( info );
		_os_.marshal( retcode );
		_os_.marshal( reserved );
		return _os_;
	}

	public OctetsStream  unmarshal(OctetsStream _os_)
               throws MarshalException
	{
                userid=_os_.unmarshal_int();	
		qtype=_os_.unmarshal_int();	
		_os_.unmarshal( info );        
		retcode=_os_.unmarshal_int();	
		reserved=_os_.unmarshal_int();	
		return _os_;
	}

	public Object clone()
	{
              try
		{
			AU2Game o=(AU2Game)super.clone();
			// info gets its own clone rather than the shared reference that super.clone copies.
			o.info=(Octets)info.clone();
			return o;
		}catch(Exception ex)
		{
			return null;
		}
	}

	public void Process( Manager manager,Session session ) 
               throws ProtocolException
	{
          AuAgentServer.GetLog().info("AU2Game userid="+userid+",qtype="+qtype+",retcode="+retcode);
         
          UserInfo ui=AuAgentServer.GetUsermap().get(userid);
          // An unknown userid, or a user without a link session, drops the message silently; only
          // a failed Send is logged.
          if (ui == null)
          {
              return;
          }
          
          Session link_session=ui.session;
          if (link_session==null)
          {
          	return;
          }
          
          if(!AuAgentServer.GetInstance().Send(link_session,this))
          {
               AuAgentServer.GetLog().error("Send AU2Game to link failed.");
          }
	}
}
