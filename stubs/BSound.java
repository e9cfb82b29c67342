// Stand-in for the Proce55ing alpha engine's BSound: these machines have no audio device, so it
// plays nothing and keeps what the game asked of it.
public class BSound
{
	public boolean playing,looping;
	public float volume=1,rate=1;
	public float position;	// seconds
}
