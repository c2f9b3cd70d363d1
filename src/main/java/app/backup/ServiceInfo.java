package app.backup;

/**
 * One display item of ServiceItemBuilder: name, note, price, id and duration, in constructor order.
 */
public class ServiceInfo {
	private String name;
	private String note;
	private double price;
	private long id;
	private int duration;
	
	 
	public ServiceInfo(String name, String note, double price, long id, int duration){
		this.name = name;
		this.note = note;		 
		this.price = price;
		this.id = id;
		this.duration = duration;
		
	}
	
	 
	public double getPrice(){
		return price;
	}
	
	public int getDuration(){
		return duration;
	}
	public long getId(){
		return id;
	}
	public String getNote(){
		return note;
	}
	public String getName(){
		return name;
	}
}
