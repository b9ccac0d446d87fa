package unnamed;

/**
 * First step of MORANGE.buildClientInfo; holds no state.
 */
public final class Bootstrap
{
	public Bootstrap()
	{
	}
}
