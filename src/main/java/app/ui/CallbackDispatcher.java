/*
 * Adapts a GameEndDialog to Runnable: run() calls one of the dialog's four listeners, chosen by
 * the index fixed at construction. Index 0 selects resume, 1 new country, 2 observe, and any other
 * value selects main menu.
 */
package app.ui;

public final class CallbackDispatcher
implements Runnable
{
	public final int index;
	public final GameEndDialog owner;

	public CallbackDispatcher(GameEndDialog owner, int index)
	{
		this.index = index;
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		GameEndDialog owner = this.owner;
		switch (index)
		{
			case 0:
			{
				// Each listener is read from the dialog at every run, so a later reassignment
				// takes effect, and a null listener makes the call do nothing.
				Runnable listener = owner.resumeListener;
				if (listener != null)
				{
					listener.run();
				}
				break;
			}

			case 1:
			{
				Runnable listener = owner.newCountryListener;
				if (listener != null)
				{
					listener.run();
				}
				break;
			}

			case 2:
			{
				Runnable listener = owner.observeListener;
				if (listener != null)
				{
					listener.run();
				}
				break;
			}

			default:
			{
				Runnable listener = owner.mainMenuListener;
				if (listener != null)
				{
					listener.run();
				}
				break;
			}
		}

	}
}
