/*
 * Holds a server URL with two probe counters, one for consecutive successes and one for
 * consecutive failures. The health probe raises and clears them after each check to decide when to
 * add the URL to the available set or remove it.
 */
package cn.com.talvevo.new_vstk.algorithm.probe;

/**
 * 连接信息类.
 */
public class ConnectionInfo {
    private String url;
    
     /**
      * Starting at 1 means one success after creation already reaches a count of 2.
      */
     private volatile int availableProbeNum=1;//可用检测计数
    
     private volatile int unavailableProbeNum=0;//不可用检测计数
     
     public ConnectionInfo(String url) {
         this.url=url;
     }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    
    public void increamAvailableNum(){
        this.availableProbeNum+=1;
    }
    
    
    public void clearAvailableNum(){
        this.availableProbeNum=0;
    }
    
    public void increamUnavailableNum(){
        this.unavailableProbeNum+=1;
    }
    
    
    public void clearUnavailableNum(){
        this.unavailableProbeNum=0;
    }



	public int getAvailableProbeNum() {
		return availableProbeNum;
	}



	public int getUnavailableProbeNum() {
		return unavailableProbeNum;
	}
    
    
}
