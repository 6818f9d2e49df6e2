/*
 * Starts the agent process: reads the configuration file named by the first argument and copies
 * its values into the AuAgentServer, GAuthClient, JoinMatrixPasswdReq and CashBackup singletons
 * and statics, then registers the server and the two clients with the protocol layer. Each setting
 * is parsed in its own try block, so a bad or missing value falls back to a default and later
 * settings are still read; only a bad zoneid or aid ends the process. Setup finishes before PollIO
 * is queued on the thread pool, after which the main thread sleeps in a loop to keep the process
 * alive.
 */
import com.goldhuman.Common.Conf;
import com.goldhuman.Common.ThreadPool;
import com.goldhuman.IO.PollIO;
import com.goldhuman.IO.Protocol.Protocol;

import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import protocol.AuAgentServer;
import protocol.CashBackup;
import protocol.GAuthClient;
import protocol.GameDBClient;
import protocol.JoinMatrixPasswdReq;
import protocol.UserForbid;

public class Auagent
{	
    public static void main(String[] args)
    {
        // Any exception not caught by an inner block, such as a missing args[0], is logged by the
        // outer catch at the bottom, and main returns without starting the network loop.
        try
        {
            // 读运行参数
            Conf conf = Conf.GetInstance(args[0],"UTF-8");

            AuAgentServer auagent=AuAgentServer.GetInstance();
            
            try
            {
                // conf.find may return null for a missing key; Integer.parseInt then throws
                // NumberFormatException, which the catch below turns into exit code -1.
                auagent.zoneid=Integer.parseInt(conf.find("AuAgentServer", "zoneid"));
                auagent.aid=Integer.parseInt(conf.find("AuAgentServer", "aid"));
                
            }catch(Exception e)
            {
            	auagent.GetLog().info("Process exit(-1),zoneid or aid is null");
            	System.exit(-1);
            }

            auagent.GetLog().info("zoneid="+auagent.zoneid+",aid="+auagent.aid);

            // 限制协议请求速率
            try
            {
                // The login and matrix limits share the SpeedLimit values. If either value is zero
                // or negative, config is not called here and the limiters keep whatever settings
                // they already had; a parse failure instead forces window 60 and high 3.
                int speed_window=Integer.parseInt(conf.find("SpeedLimit","window"));
                int speed_high=Integer.parseInt(conf.find("SpeedLimit","high"));
                auagent.GetLog().info("SpeedLimit:window="+speed_window+",high="+speed_high);
                if(speed_window>0 && speed_high>0)
                {
                    auagent.loginlimit.config(speed_window,speed_high);
                    auagent.matrixlimit.config(speed_window,speed_high);
                }

            }catch(Exception e)
            {
                auagent.loginlimit.config(60,3);
                auagent.matrixlimit.config(60,3);
                auagent.GetLog().info("SpeedLimit parse Exception,use default value(60,3)");
            }
            
            // 限制手机动态口令请求次数
            try{
            	// Same pattern as SpeedLimit: positive values configure the phone token limiter,
            	// and a parse failure sets window 300 and high 3.
            	int phonetoken_window=Integer.parseInt(conf.find("PhoneTokenLimit", "window"));
                int phonetoken_high=Integer.parseInt(conf.find("PhoneTokenLimit","high"));
                auagent.GetLog().info("PhoneTokenLimit:window="+phonetoken_window+",high="+phonetoken_high);
                if(phonetoken_window>0 && phonetoken_high>0)
                {
                	auagent.phonetokenlimit.config(phonetoken_window,phonetoken_high);
                }
            	
            	
            }catch(Exception e)
            {
                auagent.phonetokenlimit.config(300,3);
                auagent.GetLog().info("PhoneTokenLimit parse Exception,use default value(300, 2)");
            }

            // The coupon and coupon exchange limits follow the same rule, with fallbacks of
            // (300,1) and (120,1) respectively.
            try{
            	int coupon_window=Integer.parseInt(conf.find("CouponLimit", "window"));
                int coupon_high=Integer.parseInt(conf.find("CouponLimit","high"));
                auagent.GetLog().info("CouponLimit:window="+coupon_window+",high="+coupon_high);
                if(coupon_window>0 && coupon_high>0)
                {
                	auagent.couponlimit.config(coupon_window,coupon_high);
                }
            	
            	
            }catch(Exception e)
            {
            	auagent.couponlimit.config(300,1);
                auagent.GetLog().info("CouponLimit parse Exception,use default value(300,1)");
            }
            
            try{
            	int coupon_window=Integer.parseInt(conf.find("CouponExchangeLimit", "window"));
                int coupon_high=Integer.parseInt(conf.find("CouponExchangeLimit","high"));
                auagent.GetLog().info("CouponExchangeLimit:window="+coupon_window+",high="+coupon_high);
                if(coupon_window>0 && coupon_high>0)
                {
                	auagent.coupon_exchange_limit.config(coupon_window,coupon_high);
                }
            	
            	
            }catch(Exception e)
            {
            	auagent.coupon_exchange_limit.config(120,1);
                auagent.GetLog().info("CouponExchangeLimit parse Exception,use default value(120,1)");
            }
            
            // 第三方接口调用时间间隔(单位:毫秒)
            try
            {
                // The config value is in seconds, so multiplying by 1000 gives milliseconds:
                // timeout = 15 yields 15000, which is also the fallback.
                JoinMatrixPasswdReq.time_policy=Integer.parseInt(conf.find("ThridParty","timeout"))*1000;  // 单位:毫秒
                auagent.GetLog().info("JoinMatrixPasswdReq timeout = "+JoinMatrixPasswdReq.time_policy);
            }catch(Exception e)
            {
                JoinMatrixPasswdReq.time_policy=15000;
                auagent.GetLog().info("ThridParty time_policy parse Exception, set time_policy to default value(15s)");
            }

            // 读取第三方配置文件中的第三方名称以及类型
            try
            {
                String mapstr = conf.find("ThridParty","map");
                StringBuilder sb = new StringBuilder();

                if(mapstr != null )
                {
                    // Each match is a parenthesised pair of a word and a number with optional
                    // spaces, so map = (abc, 2)(xyz,5) puts abc->2 and xyz->5 into thirdpartymap;
                    // text between pairs is ignored. GetCheckType in AgentMatrixPasswd looks names
                    // up in this map.
                    Pattern p = Pattern.compile("\\(\\s*(\\w+)\\s*,\\s*(\\d+)\\s*\\)");
                    Matcher m = p.matcher(mapstr);
                    while(m.find())
                    {
                        //group(0):取得全部字符串，group(1):取得()中第一项
                        String tpName=m.group(1);
                        // A digit run too large for int throws here; the outer catch logs it, and
                        // pairs already put before it stay in the map.
                        int    tpType=Integer.parseInt(m.group(2));
                        auagent.thirdpartymap.put(tpName, tpType);
                        sb.append("thirdparty[name="+tpName+", checktype="+tpType+"] ");
                    }
                    auagent.GetLog().info("Third Party Parsing: "+sb);
                }

            }catch(Exception e)
            {
                auagent.GetLog().info("ThridParty map parse Exception");
            }
            
            // 从配置文件中读取服务器过载标记
            try
            {
                auagent.overload=Integer.parseInt(conf.find("AuAgentServer", "overload"));
                auagent.GetLog().info("Overload = "+auagent.overload);
            }catch(Exception e)
            {
            	// -1 is stored when the overload key is missing or not a number.
            	auagent.overload=-1;
            	auagent.GetLog().info("Server overload parse Exception, set overload to default value(-1)");
            }
            
            // 生成缺省的Auagent服务器
            Protocol.Server(auagent);

            // 生成GAuthClient对象
            GAuthClient gauth=GAuthClient.GetInstance();

            try
            {
                // The timeout limiter belongs to GAuthClient and is configured before
                // Protocol.Client attaches the client; the defaults are window 190 and high 60.
                int timeout_window=Integer.parseInt(conf.find("TimeoutLimit", "window"));
                int timeout_high=Integer.parseInt(conf.find("TimeoutLimit","high"));
                auagent.GetLog().info("TimeoutLimit:window="+timeout_window+",high="+timeout_high);
                if(timeout_window>0 && timeout_high>0)
                {
                    gauth.timeoutlimit.config(timeout_window,timeout_high);
                }


            }catch(Exception e)
            {
                gauth.timeoutlimit.config(190,60);
                auagent.GetLog().info("TimeoutLimit parse Exception,use default value(190,60)");
            }
           
            try
            {
                // On a parse failure, issupport_cert is not assigned here, so it keeps its prior
                // value.
                gauth.issupport_cert = Integer.parseInt(conf.find("GAuthClient","issupport_cert"));
                auagent.GetLog().info("issupport_cert="+gauth.issupport_cert);
            }catch(Exception e)
            {
                auagent.GetLog().info("issupport_cert=null,use default value=1 ");
        	}
            
            // 将GAuthClient对象附加到Auagent服务器管理器
            Protocol.Client(gauth);
            
            // 生成GameDBClient对象
            GameDBClient gamedb=GameDBClient.GetInstance();
            // 读取 cashfile 文件，累积点卡需要备份入库
     
            try
            {
            	// CashBackup.cashfile is assigned only after LoadCashlog returns, so a failing
            	// load leaves it unassigned here and only logs the message.
            	String filename=conf.find("GameDBClient","cashfile");
            	CashBackup.LoadCashlog(filename);
            	CashBackup.cashfile=filename;
            }catch(Exception e)
            {
            	auagent.GetLog().info("auagent.conf GameDBClient parse Exception "+ e.getMessage());
            }

            Protocol.Client(gamedb);

            // 为CashBackup程序设置计时器
            // 5分钟写回一次累积点数到文件
            Timer timer = new Timer("auagent-timer");
            // Both tasks run on the single Timer thread and first fire after 60 s; CashBackup then
            // repeats every 300 s and UserForbid every 60 s.
            timer.schedule(new CashBackup(), 60*1000,300*1000);
            timer.schedule(new UserForbid(), 60*1000,60*1000);
            auagent.GetLog().info("Auagent setup success!");
            // Network polling starts only now, after the server and both clients above have been
            // set up.
            ThreadPool.AddTask(PollIO.GetTask());
            // The loop keeps main from returning; an interrupted sleep is logged and the loop
            // continues.
            while(true)
            {
            	try
                {
                	Thread.sleep(1000);
                }catch(Exception e)
                {
               	   auagent.GetLog().info("Auagent.java:Thread.sleep "+e.getMessage());
                }
            }

        }catch(Exception e)
        {
            AuAgentServer.GetLog().info("Auagent.java:Exception "+e.getMessage());
        }
    }
}
