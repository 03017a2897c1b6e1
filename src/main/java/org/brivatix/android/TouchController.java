/*
 * Turns raw multi-touch events into game input for an on-screen mobile HUD. layout() places every
 * virtual control from the screen size and density, and the package-visible position, radius and
 * flag fields hold that result. down() gives each new pointer id at most one role (movement stick,
 * camera/UI pointer, jump or pinch) or fires a one-shot button, and move() and up() then act on
 * that role and report through Sink callbacks. layout() must run before input is accepted, because
 * down() ignores touches while radius is still zero.
 */
package org.brivatix.android;

final class TouchController {
/**
 * Receives every action the controller decides on; only the abstract methods must be implemented,
 * the defaults do nothing, and pointerOnUi defaults to false so UI dragging never starts.
 */
interface Sink {
void movement(float strafe, float forward); void jump(boolean on);
void camera(boolean looking, float dx, float dy); void pointer(int x, int y);
default void pointerCancel(){}
default void pointerDown(int x, int y){ pointer(x, y); } default void pointerMove(int x, int y){}
default void pointerUp(int x, int y){}
default void wheel(int x, int y, int direction){}
default boolean pointerOnUi(){ return false; }
default void target(boolean attack){} void tap(int x, int y); void zoom(float factor); default void skill(int i){} default void autoCombat(boolean on){} default void skillPage(){} default void guideTap(){} default void web(int i){} default void potion(){} default void panel(int i){} default void book(){} default void freeLook(boolean on){} default void chat(){} default void chatTab(int tab){} default void quests(){}
}
/**
 * Each *Id holds the pointer id owning that role, or -1 when the role is free; startX/startY is
 * where the camera pointer went down, and wheelY is the last position a scroll step was emitted
 * from.
 */
private final Sink sink; private int stickId=-1, cameraId=-1, jumpId=-1, pinchId=-1; private float startX,cameraX,startY,cameraY,pinchDistance,pinchX,pinchY,wheelY;
float stickX,stickY,knobX,knobY;
float jumpX,jumpY,attackX,attackY,targetX,targetY,runX,runY,eyeX,eyeY,autoX,autoY,menuX;
float chatLeft,chatRight,chatTop,chatBottom,chatTabH,trackLeft,trackRight,trackTop,trackBottom,pageX,pageY;
float radius,jumpRadius,attackRadius,targetRadius,runRadius,menuRadius,eyeRadius,autoRadius,skillRadius,pageRadius; float guideX,guideY,guideRadius,smallRadius,bookX,bookY,questX,questY; float webRadius,webY,potionX,potionY,potionRadius; boolean guideVisible,pageVisible,trackerVisible,mobileHud; private float density=1; private float width,height;
private boolean dragging, uiDrag, stickCandidate; boolean jumping, targetFlash, attackFlash, autoRun, autoCombat, freeLook; int skillFlash=-1;
/**
 * The loops in layout and the hit tests use these counts, and layout reads skill index 5 directly,
 * so SKILLS must stay at least 6.
 */
static final int MENU=5, WEB=5, SKILLS=6; int skillCount; final float[] skillX=new float[SKILLS], skillY=new float[SKILLS], webX=new float[WEB], menuY=new float[MENU];
TouchController(Sink sink){ this.sink=sink; }
boolean stickActive(){ return stickId != -1; }

/**
 * cancel() runs first so no pointer keeps a role across a size change; for example 1920x1080 at
 * density 3 gives radius=min(138,162)=138, button=66, jumpRadius=min(84,91.8)=84,
 * jumpX=1920-66-84=1770.
 */
void layout(float width, float height, float density) { cancel(); this.width=Math.max(0, width); this.height=Math.max(0, height);
this.density = Math.max(1, density);
radius = Math.min(46 * this.density, Math.min(this.width, this.height) * 0.15f);
float button=Math.min(22*this.density, radius * 0.60f);
stickX=this.width * 0.25f; stickY=this.height * 0.66f;
jumpRadius=Math.min(28*this.density, Math.min(this.width, this.height) * 0.085f);
// Jump sits in the bottom-right corner, with attack and run stacked above it and target, eye and
// auto stacked in a column to their left.
jumpX=this.width - button - jumpRadius; jumpY=this.height - button - jumpRadius;
float gap=button*0.60f;
attackRadius=jumpRadius*1.08f; attackX=jumpX; attackY=jumpY-jumpRadius-gap-attackRadius; runRadius=jumpRadius*0.72f;
runX=jumpX; runY=attackY-attackRadius-gap-runRadius; targetRadius=jumpRadius*0.78f;
targetX=jumpX-jumpRadius-button-targetRadius; targetY=attackY; eyeRadius=jumpRadius*0.72f;
eyeX=targetX; eyeY=attackY-targetRadius-gap-eyeRadius; autoRadius=jumpRadius*0.78f;
autoX=targetX; autoY=eyeY-eyeRadius-gap-autoRadius;
skillRadius=jumpRadius*0.86f; float pitch=skillRadius*2+gap*1.4f;
// Skills run leftward from the jump button, one pitch apart, with their bottoms aligned to the
// bottom of jump.
for(int i=0;i<SKILLS;i++){ skillX[i]=jumpX-jumpRadius-button-skillRadius-i*pitch; skillY[i]=jumpY+jumpRadius-skillRadius; }
pageRadius=skillRadius*0.55f; pageX=skillX[5]-skillRadius-gap-pageRadius; pageY=skillY[5];
// The menu radius shrinks on short screens so that five buttons plus their 12dp gaps fit below the
// 64dp top offset.
menuRadius=Math.min(17 * this.density, (this.height - 120 * this.density)/11.5f); menuX=10 * this.density + menuRadius;
for(int i=0;i<MENU;i++) menuY[i]=64 * this.density + menuRadius + i*(menuRadius*2+12 * this.density);
chatTabH=19*this.density; chatLeft=menuX+menuRadius+12*this.density; chatTop=60*this.density+chatTabH; chatRight=Math.min(chatLeft+this.width*0.27f,chatLeft+250*this.density); chatBottom=chatTop+84*this.density;
guideRadius=20*this.density; guideX=this.width*0.5f; guideY=72*this.density+guideRadius;
// Book and quest start far to the left of the screen; because down() rejects negative x, their hit
// tests cannot match until these fields are moved.
smallRadius=Math.min(18*this.density,jumpRadius*0.72f); bookX=-10000; bookY=62*this.density+smallRadius; questX=-10000; questY=bookY+smallRadius*2+10*this.density;
// Web buttons form a row along the top edge, with index WEB-1 nearest the right side and 118dp of
// margin on that side.
webRadius=Math.min(16*this.density,smallRadius*0.9f); webY=8*this.density+webRadius; for(int i=0;i<WEB;i++) webX[i]=this.width-118*this.density-webRadius-(WEB-1-i)*(webRadius*2+16*this.density);
potionRadius=skillRadius*0.78f; potionX=pageX; potionY=skillY[5]-skillRadius-gap*1.5f-potionRadius;
// The tracker box spans from just left of the auto button toward the screen middle, and its height
// is clamped between 60dp and 150dp.
trackRight=autoX-autoRadius-14*this.density; trackLeft=Math.max(this.width*0.52f,trackRight-250*this.density); trackTop=58*this.density; trackBottom=Math.max(trackTop+60*this.density,Math.min(trackTop+150*this.density,autoY-autoRadius-8*this.density)); }

/**
 * Hit areas are 1.2 times the drawn radius, and the lowest index wins if two overlap.
 */
int menuTap(float x,float y){ for(int i=0;i<MENU;i++) if(inside(x,y,menuX,menuY[i],menuRadius*1.2f)) return i; return -1; }
int webTap(float x,float y){ for(int i=0;i<WEB;i++) if(inside(x,y,webX[i],webY,webRadius*1.2f)) return i; return -1; }

private static boolean finite(float x,float y){ return Float.isFinite(x)&&Float.isFinite(y); }
private static boolean inside(float x,float y,float cx,float cy,float hit){ return Math.hypot(x-cx,y-cy)<=hit; }
/**
 * Touches outside the screen, with non-finite coordinates, or with an id that already holds a role
 * are ignored.
 */
void down(int id, float x, float y) { if(id<0 || !finite(x,y) || radius<=0 || x<0 || y<0 || x>width || y>height || id==stickId || id==cameraId || id==jumpId || id==pinchId) return;
// If a second finger lands while the camera pointer is still an untouched left-half press, that
// press becomes the stick before the new finger is handled.
if(cameraId!=-1&&stickCandidate&&!dragging&&!uiDrag) becomeStick();
int hit = -1; if(mobileHud) for(int i=0;i<skillCount&&i<SKILLS;i++) if(inside(x,y,skillX[i],skillY[i],skillRadius*1.08f)){ hit=i; break; }
if(hit>=0){ skillFlash=hit; sink.skill(hit); return; }
if(mobileHud&&guideVisible&&inside(x,y,guideX,guideY,guideRadius*1.4f)){ sink.guideTap(); return; }
if(mobileHud&&inside(x,y,potionX,potionY,potionRadius*1.2f)){ sink.potion(); return; }
// The tab strip is split into four equal tabs; with a 240px wide strip, x-chatLeft=130 gives
// 130/60=tab 2, clamped to 0..3.
if(mobileHud&&x>=chatLeft&&x<=chatRight&&y>=chatTop-chatTabH&&y<chatTop&&cameraId==-1){ int tab=Math.max(0,Math.min(3,(int)((x-chatLeft)/((chatRight-chatLeft)/4))));sink.chatTab(tab);return; }
if(mobileHud&&menuTap(x,y)>=0){sink.panel(menuTap(x,y));return;}
if(mobileHud&&webTap(x,y)>=0){sink.web(webTap(x,y));return;}
if(mobileHud&&inside(x,y,bookX,bookY,smallRadius*1.2f)){sink.book();return;}
if(mobileHud&&inside(x,y,questX,questY,smallRadius*1.2f)){sink.quests();return;}
if(mobileHud&&trackerVisible&&x>=trackLeft&&x<=trackRight&&y>=trackTop&&y<=trackBottom&&cameraId==-1){sink.quests();return;}
if(mobileHud&&pageVisible&&inside(x,y,pageX,pageY,pageRadius*1.4f)){sink.skillPage();return;}
if (mobileHud&&x>=chatLeft&&x<=chatRight&&y>=chatTop&&y<=chatBottom&&cameraId==-1){ sink.chat(); return; }
// The chain below gives the first match priority; a left-half press with the camera already held
// becomes the stick, a second finger becomes the pinch, and otherwise the camera pointer is
// claimed.
if(inside(x,y,jumpX,jumpY,jumpRadius*1.18f)){ if(jumpId==-1){jumpId=id;jumping=true;sink.jump(true);} }
else if(inside(x,y,attackX,attackY,attackRadius*1.12f)){attackFlash=true;sink.target(true);}
else if(inside(x,y,targetX,targetY,targetRadius*1.15f)){targetFlash=true;sink.target(false);}
else if(inside(x,y,autoX,autoY,autoRadius*1.15f))setAutoCombat(!autoCombat);
else if(inside(x,y,runX,runY,runRadius*1.15f)){autoRun=!autoRun;if(stickId==-1)sink.movement(0,autoRun?1:0);}
else if(inside(x,y,eyeX,eyeY,eyeRadius*1.15f)&&cameraId==-1){freeLook=!freeLook;sink.freeLook(freeLook);}
else if(stickId==-1&&cameraId!=-1&&x<width*0.5f){ autoRun=false;setAutoCombat(false); anchorStick(x,y); stickId=id; updateStick(x,y);}
else if(cameraId!=-1&&pinchId==-1){pinchId=id;pinchX=x;pinchY=y;pinchDistance=(float)Math.hypot(x-cameraX,y-cameraY);if(dragging)sink.camera(false,0,0);dragging=true;} else if(cameraId==-1){ cameraId=id; uiDrag=false; stickCandidate=stickId==-1&&x<width*0.5f; sink.pointerDown((int)x,(int)y); startX=cameraX=x; startY=cameraY=y; dragging=false; } }
/**
 * A pinch emits zoom(d/pinchDistance), for example 220/200=1.1, only past a 1% change and then
 * rebases. UI drags emit one wheel step per 22dp, so at density 2 a 100px drag gives two steps and
 * moves wheelY by 88. Camera drags begin after 8dp of slop; the first delta is measured from the
 * start point, later ones from the last point, always divided by density.
 */
void move(int id, float x, float y) { if(id<0)return;if(!finite(x,y)){cancel();return;} if(id==stickId){ updateStick(x,y); } else if(pinchId!=-1&&(id==cameraId||id==pinchId)){ if(id==cameraId){cameraX=x;cameraY=y;}else{pinchX=x;pinchY=y;} float d=(float)Math.hypot(pinchX-cameraX,pinchY-cameraY); if(pinchDistance<=8*density||d<=8*density){pinchDistance=d;return;} float factor=d/pinchDistance; if(Math.abs(factor-1)>.01f){sink.zoom(factor);pinchDistance=d;} } else if(id==cameraId&&stickCandidate&&!uiDrag&&!dragging&&Math.hypot(x-startX,y-startY)>=8*density&&!sink.pointerOnUi()){ becomeStick(); updateStick(x,y); } else if(id==cameraId&&(uiDrag||(!dragging&&sink.pointerOnUi()))){ if(!uiDrag)wheelY=startY; uiDrag=true; sink.pointerMove((int)x,(int)y); float step=22*density; while(y-wheelY>=step){sink.wheel((int)x,(int)y,1);wheelY+=step;} while(wheelY-y>=step){sink.wheel((int)x,(int)y,-1);wheelY-=step;} cameraX=x;cameraY=y;}
else if(id==cameraId){ if(!dragging&&Math.hypot(x-startX,y-startY)>=8*density){ dragging=true; sink.camera(true,(x-startX)/density,(y-startY)/density);} else if(dragging)sink.camera(true,(x-cameraX)/density,(y-cameraY)/density); cameraX=x;cameraY=y;} }

/**
 * Keeps the whole stick ring on screen.
 */
private void anchorStick(float x,float y){ stickX=Math.max(radius,Math.min(width-radius,x)); stickY=Math.max(radius,Math.min(height-radius,y)); }
/**
 * Only actual changes are reported, and turning auto combat on also stops auto-run.
 */
void setAutoCombat(boolean on){ if(on==autoCombat)return; autoCombat=on; if(on)autoRun=false; sink.autoCombat(on); }
/**
 * The stick is anchored at the original touch point rather than the current one, and the UI
 * pointer is cancelled so no tap follows.
 */
private void becomeStick(){autoRun=false;setAutoCombat(false); sink.pointerCancel();anchorStick(startX,startY);stickId=cameraId;cameraId=-1;stickCandidate=uiDrag=dragging=false;}
/**
 * The base is dragged behind the finger once it passes 1.3 radii: with radius 100, the base at 0
 * and the finger at 150, s=0.133, the base moves to 20, and length 1.3 clamps to 1, giving
 * movement(1,0). Lengths up to 0.12 are a dead zone, and screen-up maps to positive forward.
 */
private void updateStick(float x,float y){ float dx=(x-stickX)/radius, dy=(y-stickY)/radius; float length=(float)Math.hypot(dx,dy);if(length>1.3f){float s=1-1.3f/length;stickX+=(x-stickX)*s;stickY+=(y-stickY)*s;dx=(x-stickX)/radius;dy=(y-stickY)/radius;length=(float)Math.hypot(dx,dy);} if(length>1){dx/=length;dy/=length;} knobX=dx;knobY=dy;if(length<=.12f)sink.movement(0,0);else{float strength=Math.min(1,(Math.min(length,1)-.12f)/.88f);sink.movement(dx/Math.min(length,1)*strength,-dy/Math.min(length,1)*strength);} }
/**
 * If the camera finger lifts during a pinch, the pinch finger takes over the camera role with a
 * fresh start point; a tap is reported only for an undragged, non-UI release within 8dp of its
 * start and inside the screen.
 */
void up(int id,float x,float y){ if(id<0)return;targetFlash=attackFlash=false;skillFlash=-1; if(id==stickId){stickId=-1;knobX=knobY=0;sink.movement(0,autoRun?1:0);} else if(id==jumpId){jumpId=-1;jumping=false;sink.jump(false);} else if(id==pinchId)pinchId=-1; else if(id==cameraId){ if(pinchId!=-1){sink.pointerUp((int)cameraX,(int)cameraY);cameraId=pinchId;pinchId=-1;startX=cameraX=pinchX;startY=cameraY=pinchY;return;}boolean ui=uiDrag||sink.pointerOnUi(); if(finite(x,y))sink.pointerUp((int)x,(int)y);else sink.pointerUp((int)cameraX,(int)cameraY); if(dragging)sink.camera(false,0,0); else if(!ui&&finite(x,y)&&Math.hypot(x-startX,y-startY)<8*density&&x>=0&&y>=0&&x<width&&y<height)sink.tap((int)x,(int)y); cameraId=-1;dragging=uiDrag=stickCandidate=false;} }
/**
 * Releases every role and sends neutral movement, camera and jump so the game is left with no
 * input held.
 */
void cancel(){if(cameraId!=-1)sink.pointerUp((int)cameraX,(int)cameraY);uiDrag=stickCandidate=false;pinchId=jumpId=cameraId=stickId=-1;knobY=knobX=0;jumping=dragging=targetFlash=attackFlash=autoRun=false;setAutoCombat(false);sink.movement(0,0);sink.camera(false,0,0);sink.jump(false);}
}
