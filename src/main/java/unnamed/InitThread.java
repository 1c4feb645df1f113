/*
 * Runs one of the engine's loading sequences on a background thread, chosen by type. Type 0 loads
 * stage data, tables, models and a new game; type 1 loads battle images and effects; type 3
 * reloads stage data and records and rebuilds the game. Any other type only sets loadSlot to 0 and
 * then -1.
 */
package unnamed;

public class InitThread extends Thread
{
	GameCore engine;
	int type;
	
	public InitThread ( GameCore engine, int type )
	{
		this.engine = engine;
		this.type = type;
		// Loading starts at construction on a new Thread wrapping this object, which itself is
		// never started; the fields are assigned first so run sees them.
		new Thread( this ).start();
	}
	
	@Override
	public void run ()
	{
		try
		{			
			// loadSlot climbs 0..8 as each stage of type 0 finishes. If an exception is thrown,
			// it stays at the last step reached instead of -1.
			engine.loadSlot = 0;
			if (type == 0)
			{
				// loadSlot records how far the loading has come
				engine.loadStageData(0);
				engine.loadSlot = 1;
				engine.loadStageData(1);
				engine.loadSlot = 2;
				engine.loadStageData(2);
				engine.loadSlot = 3;
				engine.loadStageData(3);
				engine.loadSlot = 4;

				engine.resetTables();
				engine.loadSlot = 5;
				engine.initModels();
				engine.loadSlot = 6;

				engine.startNewGame();
				engine.loadSlot = 7;
				engine.accessSaveSlot( 0, null, 4 );
				engine.loadSlot = 8;
			}
			else if (type == 1)
			{
				engine.loadBattleAssets();
				engine.loadFingerImage();
				engine.loadMagicAssets();
				engine.loadBuffImages();
				engine.loadAidaEffect();
				engine.loadZhilingImages();
				// The guide assets load only when skipBattleGuide is 0.
				if (engine.skipBattleGuide == 0)
				{
					engine.loadWarAbout();
				}
			}
			else if (type == 3)
			{
				engine.loadStageData(0);
				engine.loadStageData(1);
				engine.loadStageData(2);
				engine.loadStageData(3);
				// game is cleared here, and the dialogDelay write below uses whatever game
				// createHost leaves; a null there throws and skips the remaining steps.
				engine.game = null;
				engine.loadInventoryRecords();
				engine.loadMagicRecords();
				engine.loadPartyRecords();
				engine.createHost();
				engine.clearRunFlag();
				engine.game.dialogDelay = 10;
				engine.accessSaveSlot( 0, null, 4 );
				engine.flagVQ = true;
			}
			engine.loadSlot = -1;
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
