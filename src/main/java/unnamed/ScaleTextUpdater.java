/*
 * Copies the current contents of the scale view's textBuilder into its text when run, ignoring any
 * exception.
 */
package unnamed;

import ru.yandex.yandexmapkit.map.scale.ScaleView;

public class ScaleTextUpdater implements Runnable
{

	final ScaleView view;
	
	public ScaleTextUpdater(ScaleView scaleView)
	{
		this.view = scaleView;
	}

	@Override
	public void run()
	{
		try
		{
			view.setText(view.textBuilder.toString());
		}
		catch (Exception e)
		{
			
		}
	}

}
