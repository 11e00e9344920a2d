/*
 * Keeps a static queue of server URLs judged reachable and runs one background daemon thread that
 * tests each configured URL on a fixed interval and updates that queue. Every instance seeds the
 * queue with configured URLs not already in it, and the first instance also starts the probe
 * thread. On each cycle the thread reloads the URL list from config, drops URLs that have left the
 * config, and applies success and failure thresholds using per-URL counters in the static
 * connectionMap. Callers read through getAvailableUrls, which falls back to the full configured
 * list when the queue is empty.
 */
package cn.com.talvevo.new_vstk.algorithm.probe;

import cn.com.talvevo.new_vstk.config.NewConfig;
import cn.com.talvevo.new_vstk.log.JITLog;
import cn.com.talvevo.new_vstk.log.JITLogFactory;
import cn.com.talvevo.new_vstk.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 健康探测服务.
 * 定时检测每个server的http通信是否通畅
 */
public class HttpHealthProbe implements HealthProbe {
    
    private NewConfig config;
    /**
     * Shared by every instance and by the probe thread; LinkedBlockingQueue allows reads and
     * updates from several threads at once.
     */
    public static BlockingQueue<String> availableUrls=new LinkedBlockingQueue<String>();//可用服务器(url)列表

    /**
     * Per-URL counters are created lazily by probeUrls and kept across cycles and config reloads.
     */
    private static ConcurrentMap<String, ConnectionInfo> connectionMap=new ConcurrentHashMap<String, ConnectionInfo>();

    public static final int addLimitNum =2;//上线检测次数
    
    private static int removeLimitNum =3;//下线检测次数
    
    private static HttpProbeThread httpProbeTask;//http检测任务
    
    public HttpHealthProbe(NewConfig config){
        this.config=config;
        List<String> configUrlList=arr2List(config.getServerUrlArr());
        // Removing URLs already in the queue before addAll avoids duplicates when several
        // instances are built from the same config.
        configUrlList.removeAll(availableUrls);
        availableUrls.addAll(configUrlList);
        
        // This double check starts only one probe thread per loaded class, and the daemon flag
        // keeps that thread from holding the JVM open.
        if(httpProbeTask==null){
            //只初始化一次HttpProbeThread
             synchronized(HttpHealthProbe.class){
                 if(httpProbeTask==null){
                     httpProbeTask=new HttpProbeThread(config);
                     Thread t=new Thread(httpProbeTask);
                     t.setDaemon(true);
                     t.start();
                 }
                 
             }
            
        }
        
    }
    
    private List<String> arr2List(String[] serverUrls){
        List<String> list=new ArrayList<String>();
        if(serverUrls!=null&&serverUrls.length>0){
            for(String s:copyArray(serverUrls)){
                list.add(s);
            }
            return list;
        }else{
            return list;
        }
    }
    private List<String> availableUrlsCopy=new ArrayList<String>();
    /**
     * 获得可用服务器 
     */
	@Override
	public List<String> getAvailableUrls() {
		// A fresh snapshot on each call, so callers can change the returned list without touching
		// the shared queue.
		availableUrlsCopy=new ArrayList<String>(availableUrls);
		if(availableUrlsCopy.size()<=0){
			// When no URL is currently available, every configured URL is returned so callers
			// still have something to try.
			availableUrlsCopy=new ArrayList<String>(Arrays.asList(config.getServerUrlArr()));
		}
		return availableUrlsCopy;
	}

	/**
	 * http检测线程
	 */
	class HttpProbeThread implements Runnable{
	    private JITLog logger=JITLogFactory.getLog(HttpProbeThread.class);
	    private List<TestBusinessSend> testSendList=new ArrayList<TestBusinessSend>();
	    public NewConfig config;
	    private String urlArr[];
	    
	    public HttpProbeThread(NewConfig config){
	        this.config=config;
	    }
	    /**
	     * 生成发送类
	     * @param urlArr
	     */
	    private void initTestSendList(String urlArr[]){
	        // On the first call this.urlArr is null and arr2List yields an empty list, so nothing
	        // is removed; on later calls, URLs in the old array but not the new one are dropped
	        // from availableUrls.
	        List<String> removedUrls=arr2List(this.urlArr);
	        removedUrls.removeAll(Arrays.asList(urlArr));
	        availableUrls.removeAll(removedUrls);
	        this.urlArr=urlArr;
	        // Senders are rebuilt for the whole new list, but connectionMap stays keyed by URL, so
	        // a URL that stays in config keeps its counts.
	        testSendList.clear();
	        for(String url:urlArr){
	            testSendList.add(new TestBusinessSend(url));
	        }
	    }
	    
	    @Override
	    public void run() {
	        while(true){
	            String newUrlsArr[]=config.getServerUrlArr();//动态配置获取
	            if(newUrlsArr==null||newUrlsArr.length<=0){
	                logger.error("dynamic config send urls is null");
	                sleep(SystemProperties.probeIntervalTime);
	                continue;
	            }
                // Comparing by content rebuilds the senders only when the configured URLs actually
                // change.
                if(!Arrays.equals(newUrlsArr, urlArr)){
                    initTestSendList(newUrlsArr);
                }
	            // Checked after the list update, so turning probing off ends the thread with
	            // availableUrls as just updated; the thread is not started again because
	            // httpProbeTask stays set.
	            if(!SystemProperties.needConnectionProbe){
	                return;
	            }
	            logger.debug("begin to http probe,probe url num is "+urlArr.length);
	            probeUrls();
	            logger.debug("connection probe finished,the available urls:"+availableUrls.size());
	            logger.debug("----------------------------------------------------------------------");
	            sleep(SystemProperties.probeIntervalTime);
	        }
	    }
	    
	    
	    
	    /**
	     * 检测urls内服务的可用性.
	     * <note>
	     * 1、连续两次检测为可用，上线.<br>
	     * 2、连续三个周期检测为不可用，下线.<br>
	     * </note>
	     */
	    private void probeUrls(){
	        for(TestBusinessSend testSend :testSendList){
	            String url = testSend.getUrl();
	            ConnectionInfo connectionInfo = connectionMap.get(url);
	            if(connectionInfo==null){
	                connectionInfo=new ConnectionInfo(url);
	                connectionMap.put(url, connectionInfo);
	            }
	            // A success clears the failure count and a failure clears the success count, so
	            // each counter measures a run of consecutive results.
	            if(testSend.send()){
	                connectionInfo.increamAvailableNum();
	                connectionInfo.clearUnavailableNum();
	            }else{
	                connectionInfo.increamUnavailableNum();
	                connectionInfo.clearAvailableNum();
	            }
	            
	            boolean contains = availableUrls.contains(url);
	            // For example, an available URL that fails three cycles in a row reaches 3 and is
	            // removed, and it then needs two consecutive successes to return. A URL seen for
	            // the first time starts with a success count of 1, so one success adds it. Both
	            // counters are cleared after each move, so the next transition starts from zero.
	            if(contains&&connectionInfo.getUnavailableProbeNum()>=removeLimitNum){
	                logger.info("http probe failed,romove "+url);
	                availableUrls.remove(url);
	                logger.info("available urls is "+list2String(availableUrls));
	                connectionInfo.clearAvailableNum();
	                connectionInfo.clearUnavailableNum();
	            }else if(!contains&&connectionInfo.getAvailableProbeNum()>=addLimitNum){
	                logger.info("http probe resume,add "+url);
	                availableUrls.add(url);
	                logger.info("available urls is "+list2String(availableUrls));
	                connectionInfo.clearUnavailableNum();
	                connectionInfo.clearAvailableNum();
	            }
	        }
	        
	    }
	    
        private String list2String(Queue<String> list){
	        if(list!=null&&list.size()>0){
	            StringBuffer sb=new StringBuffer("[");
	            for(String s:list){
	                sb.append(s).append(",");
	            }
	            // Drops the trailing comma before closing the bracket, so a and b give [a,b].
	            sb.deleteCharAt(sb.length()-1).append("]");
	            return sb.toString();
	        }else{
	            return "[]";
	        }
            
            
        }
        
        /**
         * An interrupt is swallowed, so the probe loop keeps running.
         */
        private void sleep(long time){
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
            }
        }
        
	}
	
	
    /**
     * Copies element by element, returns null for null input, and shares the same string objects.
     */
    public static String[] copyArray(String[] src){
         if(src==null){
         return null;}
         
         int len=src.length;
         String target[]=new String[len];
         for(int i=0;i<len;i++){
             target[i]=src[i];
         }
         return target;
    }

}
