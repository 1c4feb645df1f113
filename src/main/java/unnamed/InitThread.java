package unnamed;

public class InitThread extends Thread
{
	GameCore engine;
	int type;
	
	public InitThread ( GameCore engine, int type )
	{
		this.engine = engine;
		this.type = type;
		// Only the wrapping Thread is started, so run() executes once on that thread. Starting
		// this object as well would load twice.
		new Thread( this ).start();
	}
	
	@Override
	public void run ()
	{
		try
		{			
			// loadingStep climbs 0..8 as each stage of type 0 finishes. If an exception is thrown,
			// it stays at the last step reached instead of -1.
			engine.loadingStep = 0;
			if (type == 0)
			{
				// loadingStep records how far the loading has come
				engine.loadResources(0);
				engine.loadingStep = 1;
				engine.loadResources(1);
				engine.loadingStep = 2;
				engine.loadResources(2);
				engine.loadingStep = 3;
				engine.loadResources(3);
				engine.loadingStep = 4;

				engine.createModels();
				engine.loadingStep = 5;
				engine.initModels();
				engine.loadingStep = 6;

				engine.start();
				engine.loadingStep = 7;
				engine.changeScreen( 0, null, 4 );
				engine.loadingStep = 8;
			}
			else if (type == 1)
			{
				engine.resetLevel();
				engine.resetMap();
				engine.resetPlayer();
				engine.resetEnemies();
				engine.resetItems();
				engine.resetHud();
				if (engine.gameMode == 0)
				{
					engine.setupDefaultMode();
				}
			}
			else if (type == 3)
			{
				engine.loadResources(0);
				engine.loadResources(1);
				engine.loadResources(2);
				engine.loadResources(3);
				// Type 3 reloads resources and clears the level state before returning to screen
				// 0.
				engine.currentLevel = null;
				engine.clearMap();
				engine.clearActors();
				engine.clearEffects();
				engine.initMenu();
				engine.resetKeys();
				engine.screen.countdown = 10;
				engine.changeScreen( 0, null, 4 );
				engine.reloaded = true;
			}
			// -1 marks completion for every type, including types other than 0, 1 and 3, which do
			// nothing else.
			engine.loadingStep = -1;
		}
		catch ( Exception _e ) {
			_e.printStackTrace();
		}
	}
}
