/*
 * Picks one address from an array or list by counting the set bits in the raw bit pattern of a
 * random double and taking that count modulo the number of addresses. A single address is returned
 * directly, and a null or empty input yields an empty string. The filtering overload keeps only
 * the belongUrls entries that also appear in urls, then hands that intersection to the list
 * overload, so the same pick rule applies to it.
 */
package cn.com.talvevo.new_vstk.algorithm.loadBalancing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 负载均衡选址算法.
 * 取随机数二进制位中1的个数，对地址个数取模，得到所选地址
 */
public class ConsistentHashAlg implements LoadBalanceingAlg {

	@Override
	public String getOne(String url[]) {
		if((url!=null)&&(url.length>0)){
			if(url.length==1){
				return url[0];
			}else{
				// The bit count of a long is between 0 and 64 and never negative, so
				// num%url.length is always a valid index. For example, 37 set bits with 6
				// addresses picks index 37%6=1.
				int num=Long.bitCount(Double.doubleToLongBits(Math.random()));
				return url[num%url.length];
			}
		}else{
			return "";
		}
	}
	
	/**
	 * Calls getOne a million times over six addresses, then prints the elapsed milliseconds and
	 * how often each address was chosen, which shows how evenly the rule spreads picks.
	 */
	public static void main(String[] args) {
		ConsistentHashAlg ch=new ConsistentHashAlg();
		String[] s={
				"1","2","3","4","5","6"		
		};
		int r1=0;
		int r2=0;
		int r3=0;
		int r4=0;
		int r5=0;
		int r6=0;
		long s1=System.currentTimeMillis();
		for(int i=0;i<1000000;i++){
			String re=ch.getOne(s);
			if(re.equals("1")){
				r1++;
			}
			if(re.equals("2")){
				r2++;
			}
			if(re.equals("3")){
				r3++;
			}
			if(re.equals("4")){
				r4++;
			}
			if(re.equals("5")){
				r5++;
			}
			if(re.equals("6")){
				r6++;
			}
		}
		System.out.println("耗时："+(System.currentTimeMillis()-s1));
		System.out.println("r1.num:"+r1);
		System.out.println("r2.num:"+r2);
		System.out.println("r3.num:"+r3);
		System.out.println("r4.num:"+r4);
		System.out.println("r5.num:"+r5);
		System.out.println("r6.num:"+r6);
	}

	@Override
	public String getOne(List<String> url) {
		if((url!=null)&&(url.size()>0)){
			if(url.size()==1){
				return url.get(0);
			}else{
				// Same rule as the array overload: for example, 40 set bits over 3 addresses gives
				// index 40%3=1.
				int num=Long.bitCount(Double.doubleToLongBits(Math.random()));
				return url.get(num%url.size());
			}
		}else{
			return "";
		}
	}

	/**
	 * 从belongUrls中仍在urls内的地址里取一个，都不在则返回空串
	 * @param urls
	 * @param belongUrls
	 * @return
	 */
	@Override
	public String getOne(List<String> urls, String[] belongUrls) {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and retainAll
		// could not remove from it; the order and duplicates of belongUrls are kept.
		List<String> belongUrlList=new ArrayList<String>(Arrays.asList(belongUrls));
		// An empty intersection makes getOne return an empty string.
		belongUrlList.retainAll(urls);
		return getOne(belongUrlList);
	}
	
}
