/**
 * A vertical cave-flying game: the ship sits at the mouse, the mouse's height sets the scroll
 * speed, and the walls and bullets stream down past it. setup builds fixed pools of wall rows,
 * wall oscillators, bullets and particles, and loop sends each frame to the title or the game by
 * state. Wall rows form a ring: a row that scrolls off the bottom is moved to the top and given
 * new widths from the WallMove oscillators. checkWallHit reads the wall edges stored by the last
 * draw, for both the ship and the bullets. Each game frame raises the difficulty a little.
 */
public class EsCave extends BApplet
{
	int DEPTH=-100;		// 壁の Depth

	BFont font;
	BSound bgm;
	BSound crashSe;

	// 壁
	int WALL_NUM=34;
	Wall[] wall;
	int wallHeight,wallMinY,wallMaxY;
	class Wall
	{
		float y;	// 壁の y 座標
		int w1,w2;	// 左・右壁の幅
		int x1,x2;	// 左右壁の右端・左端の x 座標

		Wall(int y){this.y=y;reset();}
		void reset(){w2=0;w1=0;}
		// 壁のスクロール
		void move(float my)
		{
			y+=my;
			// Rows wrap by the whole span. With height 600: wallHeight=20, wallMinY=-40,
			// wallMaxY=640, so a row is lifted 680 (34 rows times 20) to sit just above the top
			// row.
			if (y<wallMaxY) return;
			// 画面上部に戻す
			y-=wallMaxY-wallMinY;
			// Starting at -999 means the first oscillator always sets the width. Each side then
			// takes the largest reach of the two oscillators: x+width for the left wall and
			// -x+width for the right.
			w2=-999;
			w1=-999;
			for (int i=0;i<wallMove.length;i++)
			{
				wallMove[i].move();
				int tw1=(int)(wallMove[i].x+wallMove[i].width);
				if (tw1>w1) w1=tw1;
				int tw2=(int)(-wallMove[i].x+wallMove[i].width);
				if (tw2>w2) w2=tw2;
			}
			// 妥当な壁の大きさになっているか調整
			if (w1+w2>width-WALL_MIN_SPACE)
			{
				// Trims both sides evenly to keep a gap of WALL_MIN_SPACE. With w1=100 and w2=80:
				// ov=30, giving 85 and 65, which leaves a gap of 50.
				float ov=w1+w2-(width-WALL_MIN_SPACE);
				w1=(int)(w1-ov/2);
				w2=(int)(w2-ov/2);
			}
			// インデックスを 1 つ前へ
			wallIdx--;
			if (wallIdx<0) wallIdx+=wall.length;
		}
		void draw()
		{
			// x1 and x2 are set only here, so wall collisions use the edges from the most recent
			// draw.
			x1=w1;
			x2=width-w2;
			// 線の色をセット
			stroke(200,220,250);
			// 左壁
			fill(100,150,200);
			// Adds vertices to the shape the caller opened with beginShape(128), in groups of four
			// per face.
			vertex(0,y);
			vertex(x1,y);
			vertex(x1,y+wallHeight);
			vertex(0,y+wallHeight);
			// 右壁
			vertex(width,y);
			vertex(x2,y);
			vertex(x2,y+wallHeight);
			vertex(width,y+wallHeight);
			// 壁の断面
			stroke(100,120,150);
			vertex(x1,y);
			vertex(x1,y+wallHeight);
			fill(50,100,200);
			vertex(x1,y+wallHeight,DEPTH);
			vertex(x1,y,DEPTH);
			fill(100,150,200);
			vertex(x2,y);
			vertex(x2,y+wallHeight);
			fill(50,100,200);
			vertex(x2,y+wallHeight,DEPTH);
			vertex(x2,y,DEPTH);
		}
	}
	int wallIdx;	// トップの壁のインデックス
	// 壁左端・右端の移動
	int WALL_MOVE_NUM=2;
	WallMove[] wallMove;
	float WALL_SWING_MOVE_RATIO=0.25f;	// 壁のふれを ふれ幅で割った比率
	class WallMove
	{
		float x;		// x 座標 ( 初期値 0 )
		float swingMv;	// ふる動作のスピード
		float swingRange;	// 左右へのふり幅 -range ~ +range
		float swingDir;	// ふる方向 / 左:-1  右:+1
		float width;	// 幅
		float widthAim;	// 向かうべき幅

		public WallMove(){reset();}
		void reset()
		{
			x=0;swingDir=1;width=0;
		}
		/**
		 * Runs once per recycled row, not once per frame, so the bullet countdown speeds up as the
		 * scroll speeds up: two oscillators take 8 from it per row.
		 */
		void move()
		{
			// ふる
			x+=swingMv*(1+random(-0.5f,0.5f))*swingDir;
			// 方向転換ポイント
			if (swingDir>0)
			{
				if (x>swingRange) swingDir=-1;
			}
			else
			{
				if (x<-swingRange) swingDir=1;
			}
			// 幅
			width+=(widthAim-width)*0.1f;
			// 弾の発射カウントを進める
			bulletFireCnt-=4;
		}
	}
	void setWallMoveParams(float r,float w)
	{
		for (int i=0;i<wallMove.length;i++)
		{
			// With r=16, each step is 4 and the swing stays within -16..16.
			wallMove[i].swingMv=r*WALL_SWING_MOVE_RATIO;
			wallMove[i].swingRange=r;
			wallMove[i].widthAim=w;
		}
	}
	float wallWidth,wallSwingRange;
	float WALL_MIN_SPACE=50;

	float SPEED_RATIO=0.07f;	// マウスの位置→自機速度
	float shipSpeed;	// 自機とともに壁が流れるスピード
	int SHIP_RAD=6;		// 自機の表示半径

	// 弾
	int BULLET_NUM=64;
	Bullet[] bullet;
	class Bullet
	{
		float RAD=7;
		float x,y;	// 表示位置
		float px,py;	// 1フレーム前の表示位置
		float deg;
		float speed;
		int cnt;	// 弾の位相(表示用)
		boolean isExist;
		Bullet(){reset();}
		void reset(){isExist=false;}
		void set(float d,float s)
		{
			deg=d;
			speed=s;
			px=x=width/2;
			y=0;
			py=0;
			cnt=0;
			isExist=true;
		}
		void loop()
		{
			// 表示位置を求める
			px=x;py=y;
			x+=sin(deg)*speed;
			y+=cos(deg)*speed;
			// Bullets drift down at a quarter of the ship's speed, as if carried by the scroll.
			y+=shipSpeed*0.25;
			cnt++;
			// 画面外
			if (x<0 || x>width || y<0 || y>height)
			{
				isExist=false;
				return;
			}
			// 壁ヒット
			if (checkWallHit(x,y)==true)
			{
				// On hitting a wall, one particle carries on with the bullet's heading and speed.
				setParticle(x,y,deg,speed);
				isExist=false;
				return;
			}
			// 表示
			fill(180,200,250);
			ellipse(x,y,RAD*2,RAD*2);
			fill(240,240,250);
			float cd=cnt*0.5f;
			ellipse(x+sin(cd)*RAD*0.5f,y+cos(cd)*RAD*0.5f,RAD*1.6f,RAD*1.6f);
			// 影を表示
			push();
			translate(0,0,DEPTH);
			fill(80,100,120);
			ellipse(x,y,RAD*2,RAD*2);
			pop();
		}
	}
	int bulletIdx=0;
	/**
	 * Searches backwards from the slot used last for a free one. If all 64 slots are busy, the
	 * bullet is dropped.
	 */
	void setBullet(float d,float s)
	{
		for (int i=0;i<bullet.length;i++)
		{
			bulletIdx--;
			if (bulletIdx<0) bulletIdx+=bullet.length;
			if (bullet[bulletIdx].isExist==false)
			{
				bullet[bulletIdx].set(d,s);
				return;
			}
		}
	}
	// 自機ヒット判定
	float BULLET_HIT_DIST=6;
	/**
	 * Checks the current point and two points between the previous and current positions, so a
	 * fast bullet cannot jump over the ship between frames.
	 */
	boolean checkBulletHit(float x,float y)
	{
		for (int i=0;i<bullet.length;i++)
		{
			Bullet b=bullet[i];
			if (b.isExist==false) continue;
			if (dist(x,y,b.x,b.y)<BULLET_HIT_DIST) return true;
			if (dist(x,y,b.x*0.7f+b.px*0.3f,b.y*0.7f+b.py*0.3f)<BULLET_HIT_DIST) return true;
			if (dist(x,y,b.x*0.4f+b.px*0.6f,b.y*0.4f+b.py*0.6f)<BULLET_HIT_DIST) return true;
		}
		return false;
	}
	int bulletFireCnt;
	float bulletFireInterval;
	boolean bulletFireWide;

	// 弾ヒット時のエフェクト
	int PARTICLE_NUM=32;
	Particle[] particle;
	class Particle
	{
		float RAD=7;
		float x,y;	// 表示位置
		float deg;
		float speed;
		int alpha;
		int cnt=-1;
		void set(float x,float y,float d,float s)
		{
			this.x=x;
			this.y=y;
			deg=d;
			speed=s;
			alpha=200;
			cnt=15+(int)random(15);
		}
		/**
		 * loopGame runs a particle only while cnt>=0. alpha falls by a tenth each frame.
		 */
		void loop()
		{
			// 表示位置を求める
			x+=sin(deg)*speed;
			y+=cos(deg)*speed;
			y+=shipSpeed*0.25;
			alpha*=0.9;
			// 表示
			cnt--;
			fill(250,250,250,alpha);
			ellipse(x,y,RAD*2,RAD*2);
		}
	}
	int particleIdx=0;
	void setParticle(float x,float y,float d,float s)
	{
		// Overwrites the slot in turn whether or not it is still in use.
		particleIdx--;
		if (particleIdx<0) particleIdx+=particle.length;
		particle[particleIdx].set(x,y,d,s);
	}

	// 無敵関係
	int INVINCIBLE_CNT=120;
	int invincibleCnt;
	float rankUpRatio;	// ランクアップ比率
	float score;
	int left;	// 自機残数

	int TITLE=0;
	int IN_GAME=1;
	int state;

	//---- 初期化
	void setup()
	{
		size(200,600);
		width=200; height=600;
		framerate(30);
		smooth();
		ellipseMode(3);
		font=loadFont("OCR-A.vlw.gz");
		textFont(font);
		bgm=loadSound("ezc.wav");
		crashSe=loadSound("crash.wav");

		// 壁の生成と初期化
		wall=new Wall[WALL_NUM];
		// 600/30=20. The four extra rows lie off-screen, two above and two below.
		wallHeight=height/(WALL_NUM-4);
		wallMinY=-2*wallHeight; wallMaxY=height+2*wallHeight;
		for (int i=0;i<wall.length;i++) wall[i]=new Wall((i-2)*wallHeight);
		// Row 33 starts lowest (y=620) and will be recycled first.
		wallIdx=wall.length-1;
		// 壁の移動
		wallMove=new WallMove[WALL_MOVE_NUM];
		for (int i=0;i<wallMove.length;i++) wallMove[i]=new WallMove();

		// 弾・エフェクト
		bullet=new Bullet[BULLET_NUM];
		for (int i=0;i<bullet.length;i++) bullet[i]=new Bullet();
		particle=new Particle[PARTICLE_NUM];
		for (int i=0;i<particle.length;i++) particle[i]=new Particle();

		// left=0 hides the life icons on the title screen. The last score stays on display.
		score=0; left=0;
		startTitle();
	}

	// タイトル開始
	void startTitle()
	{
		state=TITLE;
		cursor();
		stop(bgm);
	}
	// ゲーム開始
	void startGame()
	{
		state=IN_GAME;
		noCursor();
		// 壁の初期化
		for (int i=0;i<wall.length;i++) wall[i].reset();
		for (int i=0;i<wallMove.length;i++) wallMove[i].reset();
		// 弾の初期化
		for (int i=0;i<bullet.length;i++) bullet[i].reset();
		// 各種設定
		invincibleCnt=INVINCIBLE_CNT;
		rankUpRatio=1;
		bulletFireCnt=200;
		bulletFireInterval=bulletFireCnt;
		bulletFireWide=true;
		wallSwingRange=16; wallWidth=5;
		setWallMoveParams(wallSwingRange,wallWidth);
		// スコア
		score=0; left=2;
		// 自機
		shipSpeed=0;
		// 音
		volume(bgm,1); jump(bgm,0); repeat(bgm);
	}

	//---- メインループ
	void loop()
	{
		if (state==TITLE) loopTitle();
		else loopGame();
	}
	// タイトル
	void loopTitle()
	{
		background(50,100,150);
		// 壁表示
		beginShape(128);
		for (int i=0;i<wall.length;i++) wall[i].draw();
		endShape();
		// スタートボタン
		boolean onStart=false;
		// Matches the button rectangle drawn below.
		if (mouseX>width/2-50 && mouseX<width/2+50 && mouseY>height-150 && mouseY<height-125) onStart=true;
		// 全表示
		push();
		translate(0,0,15);
		textSize(42);
		textMode(2);
		fill(255,255,255);
		text("EsCave",width/2,height/3);
		stroke(250,150,100);
		if (onStart) fill(250,180,180); else fill(200,150,150);
		strokeWeight(2);
		rect(width/2-50,height-150,100,25);
		strokeWeight(1);
		fill(255,255,255);
		textSize(25);
		text("START",width/2,height-130);
		pop();
		drawStatus();
		// スタート判定
		if (onStart==true && mousePressed==true) startGame();
	}
	// ゲーム
	void loopGame()
	{
		float ps,ms;
		background(50,100,150);
		// スピード調整
		if (left>=0)
		{
			// The higher the mouse, the faster: mouseY=100 gives a target of 35, and the speed
			// eases 10% toward it.
			ms=(height-mouseY)*SPEED_RATIO;
			shipSpeed+=(ms-shipSpeed)*0.1f;
		}
		else
		{
			// 自機死亡エフェクト
			shipSpeed*=0.95f;
			// invincibleCnt, reset to 120 by the fatal hit, fades the music to silence in 60
			// frames. At 90: 1-30/120*2=0.5.
			float vm=1-(float)(INVINCIBLE_CNT-invincibleCnt)/INVINCIBLE_CNT*2;
			if (vm<0) vm=0;
			volume(bgm,vm);
			// ゲームオーバー
			if (invincibleCnt<=INVINCIBLE_CNT-30)
			{
				push();
				translate(0,0,15);
				textSize(32);
				textMode(2);
				fill(255,255,255);
				text("Game Over",width/2,height/3);
				pop();
				if (invincibleCnt<5 || mousePressed) {startTitle();return;}
			}
		}
		// 速度によって再生速度を調整
		ps=(shipSpeed-10)/100+1;
		speed(bgm,ps);
		// 全壁点移動
		beginShape(128);
		// A local index, because move() moves wallIdx back during the loop. Rows are visited from
		// the bottom up.
		int wi=wallIdx;
		for (int i=0;i<wall.length;i++)
		{
			wall[wi].move(shipSpeed);
			wall[wi].draw();
			wi--; if (wi<0) wi+=wall.length;
		}
		endShape();
		// エフェクト
		noStroke();
		for (int i=0;i<particle.length;i++) if (particle[i].cnt>=0) particle[i].loop();
		// 自機
		if (invincibleCnt>0)
		{
			// 無敵時間
			invincibleCnt--;
			// Brakes the ship while invincible: a factor of about 0.9 just after a hit,
			// approaching 1 as the count runs out.
			shipSpeed*=1-(float)invincibleCnt/INVINCIBLE_CNT*0.1f;
		}
		else
		{
			// スコア加算
			score+=shipSpeed*shipSpeed*0.01f;
			// 自機 対 敵（壁、弾）
			if (checkWallHit(mouseX,mouseY)==true
				|| checkBulletHit(mouseX,mouseY)==true
				|| checkBulletHit(pmouseX,pmouseY)==true)
			{
				for (int i=0;i<24;i++) setParticle(mouseX,mouseY,random(TWO_PI),random(32));
				invincibleCnt=INVINCIBLE_CNT;
				stop(crashSe); play(crashSe);
				// When left drops below 0, the death branch above takes over from the next frame.
				left--;
			}
		}
		// 自機表示
		if ((invincibleCnt%20<10) && left>=0)
		{
			stroke(250,150,100);
			fill(200,150,150);
			ellipse(mouseX,mouseY,SHIP_RAD*2,SHIP_RAD*2);
			push();
			translate(0,0,DEPTH);
			noStroke();
			fill(120,100,120);
			ellipse(mouseX,mouseY,SHIP_RAD*2,SHIP_RAD*2);
			pop();
		}
		// 全弾移動
		for (int i=0;i<bullet.length;i++) if (bullet[i].isExist) bullet[i].loop();
		// 弾の発射
		bulletFireCnt--;
		if (bulletFireCnt<0)
		{
			bulletFireCnt=(int)bulletFireInterval;
			// atan2(dx,dy) matches Bullet.loop's x+=sin and y+=cos, aiming from the top centre at
			// the ship.
			float md,d=atan2(mouseX-width/2,mouseY);
			if (bulletFireWide==true) {md=0.2f;bulletFireWide=false;}
			else {md=0.01f+random(0.05f);bulletFireWide=true;}
			// Five bullets centred on the aim: a wide fan steps 0.2 rad (±0.4), a narrow one
			// 0.01–0.06. The two alternate.
			d-=md*2;
			for (int i=0;i<5;i++)
			{
				setBullet(d,shipSpeed*0.5f+3);
				d+=md;
			}
		}
		// ランクアップして難易度を上げる
		bulletFireInterval*=1-0.0002f*rankUpRatio;
		wallSwingRange*=1+0.0005f*rankUpRatio;
		wallWidth*=1+0.0004f*rankUpRatio;
		setWallMoveParams(wallSwingRange,wallWidth);
		rankUpRatio*=0.99995f;
		// ステータス表示
		drawStatus();
	}
	void drawStatus()
	{
		// スコアと残りを表示
		push();
		translate(0,0,15);
		textSize(30);
		textMode(4);
		fill(255,255,255);
		text((int)score,width-5,height-10);
		// 残り
		for (int i=0;i<left;i++)
		{
			stroke(250,150,100);
			fill(200,150,150);
			// Life icons spaced 18 px apart along the bottom-left.
			ellipse(SHIP_RAD*2+i*SHIP_RAD*3,height-SHIP_RAD*3,SHIP_RAD*2,SHIP_RAD*2);
		}
		pop();
	}

	// 自機と壁の接触チェック（弾と壁のチェックにも用いられる）
	boolean checkWallHit(float x,float y)
	{
		for (int i=0;i<wall.length;i++)
		{
			Wall w=wall[i];
			// Finds rows spanning y. A point outside the gap between that row's edges counts as a
			// hit.
			if (w.y<=y && w.y+wallHeight>=y)
			{
				if (x<=w.x1 || x>=w.x2)	return true;
			}
		}
		return false;
	}
}
