/*
 * Runs EsCave without a window: setUp calls setup, then each test sets the mouse fields and calls
 * loop once per frame, copying mouse to pmouse after each frame as BApplet.main's timer does.
 * Tests reach straight into the game's fields (state, left, score, walls, bullets, particles,
 * sounds) to build a scene and to check its outcome. They also call checkWallHit, checkBulletHit
 * and setBullet directly to pin their edge cases.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// Drives EsCave frame by frame as BApplet.main does, headless.
public class EsCaveTest
{
	/**
	 * JUnit 4 makes a new test instance for every test method, so each test starts from a fresh
	 * EsCave.
	 */
	EsCave game=new EsCave();

	@Before public void setUp(){game.setup();}

	void mouse(int x,int y){game.mouseX=x;game.mouseY=y;}
	void frames(int n)
	{
		for (int i=0;i<n;i++)
		{
			game.loop();
			// The copy comes after loop, so during a frame pmouse still holds the previous frame's
			// position, the same order main's timer uses.
			game.pmouseX=game.mouseX; game.pmouseY=game.mouseY;
		}
	}
	/**
	 * The press lasts exactly one frame and is released before the next.
	 */
	void click(){game.mousePressed=true;frames(1);game.mousePressed=false;}
	void startGame(){mouse(100,460);click();}
	int activeParticles()
	{
		int n=0;
		// A particle whose cnt is below 0 counts as a free slot.
		for (EsCave.Particle p:game.particle) if (p.cnt>=0) n++;
		return n;
	}
	int activeBullets()
	{
		int n=0;
		for (EsCave.Bullet b:game.bullet) if (b.isExist) n++;
		return n;
	}
	/**
	 * Used so that no enemy shot can reach the ship during a check that should not depend on it.
	 */
	void clearBullets(){for (EsCave.Bullet b:game.bullet) b.reset();}

	@Test public void titleAndStart()
	{
		assertEquals(game.TITLE,game.state);
		mouse(20,300);
		click();
		assertEquals(game.TITLE,game.state);
		// Non-default values are set first so the asserts below prove that starting a game resets
		// volume to 1 and position to 0.
		game.bgm.volume=0; game.bgm.position=3;
		startGame();
		assertEquals(game.IN_GAME,game.state);
		assertEquals(2,game.left);
		assertEquals(0,game.score,0);
		assertTrue(game.bgm.playing && game.bgm.looping);
		assertEquals(0,game.bgm.position,0);
		assertEquals(1,game.bgm.volume,0);
	}

	@Test public void flight()
	{
		startGame();
		mouse(100,0);
		frames(40);
		float fast=game.shipSpeed;
		assertTrue(fast>10);
		assertTrue(game.bgm.rate>1);
		mouse(100,590);
		frames(40);
		assertTrue(game.shipSpeed<fast && game.shipSpeed<10);
		assertTrue(game.bgm.rate<1);
		// walls came back at the top with new widths, keeping the gap
		boolean recycled=false;
		for (EsCave.Wall w:game.wall)
		{
			assertTrue(w.y>=game.wallMinY && w.y<game.wallMaxY);
			assertTrue(w.w1+w.w2<=game.width-game.WALL_MIN_SPACE);
			if (w.w1>0) recycled=true;
		}
		assertTrue(recycled);
		// Score stays 0 while invincible; the bullets are then cleared so that one safe frame in
		// the middle shows scoring without losing a ship.
		frames(game.invincibleCnt);
		assertEquals(0,game.score,0);
		mouse(100,300);
		clearBullets();
		frames(1);
		assertTrue(game.score>0);
		assertEquals(2,game.left);
	}

	@Test public void enemyFire()
	{
		startGame();
		mouse(150,300);
		// A zero count fires on the next frame: five shots from the top centre (100,0), as the
		// width is 200.
		game.bulletFireCnt=0;
		frames(1);
		assertEquals(5,activeBullets());
		float aim=0;
		for (EsCave.Bullet b:game.bullet) if (b.isExist)
		{
			assertEquals(game.width/2,b.x,0);
			assertEquals(0,b.y,0);
			aim+=b.deg/5;
		}
		// The ship sits 50 right of and 300 below the muzzle, and the mean angle equals
		// atan2(50,300), so deg is taken as atan2(dx,dy).
		assertEquals(Math.atan2(50,300),aim,1e-4);
		// a bullet that reaches a wall is gone and leaves particles
		clearBullets();
		// With every left wall 50 wide, a shot at -PI/4 (down and to the left) reaches one within
		// ten frames.
		for (EsCave.Wall w:game.wall) w.w1=50;
		game.setBullet((float)-Math.PI/4,10);
		// The loop stops once the shot is gone, so no extra frames run before the particle count.
		for (int i=0;i<10 && activeBullets()>0;i++) frames(1);
		assertEquals(0,activeBullets());
		assertEquals(1,activeParticles());
	}

	@Test public void crash()
	{
		// at the bottom the ship barely moves, so the walls stay where they are set
		startGame();
		mouse(100,599);
		frames(game.invincibleCnt);
		// With the ship at x 40, a 50-wide left wall surrounds it on the next frame.
		for (EsCave.Wall w:game.wall) w.w1=50;
		// Starting away from 0 shows that the crash sound restarts from the beginning.
		game.crashSe.position=2;
		mouse(40,599);
		frames(1);
		assertEquals(1,game.left);
		assertTrue(activeParticles()>=24);
		assertTrue(game.crashSe.playing);
		assertEquals(0,game.crashSe.position,0);
		assertEquals(game.INVINCIBLE_CNT,game.invincibleCnt);
		frames(game.INVINCIBLE_CNT);
		assertEquals(1,game.left);
		// The ship is still inside the wall, so the first frame after the new invincibility ends
		// costs another ship.
		frames(1);
		assertEquals(0,game.left);
	}

	void loseLastShip()
	{
		startGame();
		game.left=0; game.invincibleCnt=0;
		// x 0 is a hit even against a zero-wide left wall, since the left edge test is inclusive
		// (x 30 hits a 30-wide wall below).
		mouse(0,300);
		frames(1);
	}
	@Test public void gameOver()
	{
		// without a click the title comes back near the end of the count
		loseLastShip();
		assertEquals(-1,game.left);
		frames(116);
		assertEquals(game.IN_GAME,game.state);
		assertEquals(0,game.bgm.volume,0);
		frames(1);
		assertEquals(game.TITLE,game.state);
		assertFalse(game.bgm.playing);
		// a click counts from 30 frames on
		loseLastShip();
		// The button is held from the first frame. The state only changes on frame 31, while the
		// music is still fading.
		game.mousePressed=true;
		frames(30);
		assertEquals(game.IN_GAME,game.state);
		assertTrue(game.bgm.volume>0 && game.bgm.volume<1);
		frames(1);
		assertEquals(game.TITLE,game.state);
		assertFalse(game.bgm.playing);
	}

	@Test public void wallHit()
	{
		for (EsCave.Wall w:game.wall) {w.w1=30;w.w2=40;}
		game.wall[17].w1=80;	// y 300 to 320
		frames(1);
		assertTrue(game.checkWallHit(10,200));
		assertTrue(game.checkWallHit(30,200));
		assertFalse(game.checkWallHit(31,200));
		// The width is 200, so a 40-wide right wall begins at x 160. Both edges count as hits.
		assertFalse(game.checkWallHit(159,200));
		assertTrue(game.checkWallHit(160,200));
		assertTrue(game.checkWallHit(50,310));
		assertTrue(game.checkWallHit(50,320));
		assertFalse(game.checkWallHit(50,330));
	}

	@Test public void bulletHitBetweenFrames()
	{
		EsCave.Bullet b=game.bullet[0];
		b.px=100; b.py=0; b.x=100; b.y=40;
		// A bullet that does not exist never hits.
		assertFalse(game.checkBulletHit(100,28));
		b.isExist=true;
		assertTrue(game.checkBulletHit(100,28));
		// The bullet moved from y 0 to 40 in one frame. Only certain spots between the two
		// positions are tested, so 16 and 28 hit while 22 and 8, on the same path, do not.
		assertTrue(game.checkBulletHit(100,16));
		assertFalse(game.checkBulletHit(100,22));
		assertFalse(game.checkBulletHit(100,8));
	}

	@Test public void recycledWallKeepsMinSpace()
	{
		EsCave.WallMove m=game.wallMove[0];
		m.x=5; m.width=95; m.widthAim=95;
		EsCave.Wall w=game.wall[game.wall.length-1];
		w.move(game.wallMaxY-w.y);
		assertEquals(game.wallMinY,w.y,0);
		// Recycled with wallMove[0] at x 5 and width 95, the widths 80 and 70 sum to 150, within
		// the width minus WALL_MIN_SPACE.
		assertEquals(80,w.w1);
		assertEquals(70,w.w2);
		assertEquals(game.wall.length-2,game.wallIdx);
	}

	@Test public void setBulletDropsShotWhenFull()
	{
		for (int i=0;i<game.bullet.length;i++) game.setBullet(i,1);
		// With every slot taken, the extra shot is dropped instead of overwriting one.
		game.setBullet(999,1);
		for (EsCave.Bullet b:game.bullet) assertTrue(b.isExist && b.deg!=999);
		game.bullet[5].reset();
		game.setBullet(999,1);
		assertEquals(999,game.bullet[5].deg,0);
	}
}
