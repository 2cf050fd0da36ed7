package app.ui;

/**
 * Closes the country statistics panel or toggles its peer view, chosen by index.
 */
public final class FlagAction implements Runnable{
	public final int action;
	public final CountryStatisticsPanel screen;
	
	public FlagAction(CountryStatisticsPanel screen, int action){
		this.action = action;
		this.screen = screen;
	}
	
	/**
	 * Index 0 closes the panel. Every other index toggles the peer view.
	 */
	public final void run(){
		switch(action){
			case 0:{
				screen.open = false;
			}break;
			default:{
				screen.showPeers = !screen.showPeers;
			}
		}
	}
}
