import javax.microedition.lcdui.Graphics;

public final class TitleScreen implements Updatable, Drawable {
    private String message;
    private SpriteSet sprites;

    public TitleScreen() {
        // The engine is initialized only once; later title screens keep the current frame rate.
        if (!GameEngine.initialized) {
            GameEngine.initialize();
            Assets.frameRate = 30;
        }

        Assets.loadPak("/cover.pak");
        sprites = new SpriteSet();
        sprites.add(Assets.loadSprite(0));
        sprites.add(Assets.loadSprite(1));
        message = "Nh\u00e2\u0301n phi\u0301m b\u00e2\u0301t ky\u0300";
        Assets.loadAll();
        GameEngine.initTimer(0, Assets.frameRate, 100);
    }

    public final void update() {
        switch (GameEngine.getAction(0)) {
            // Actions 9, 10 and 11 set the volume to one, two or three thirds.
            case 9:
                Sound.setVolume(33);
                break;
            case 10:
                Sound.setVolume(66);
                break;
            case 11:
                Sound.setVolume(100);
                break;
            default:
                break;
        }

        Sound.play(1);
        switch (GameEngine.state) {
            case 0:
                GameEngine.waiting = false;
                break;
            case 1:
                GameEngine.waiting = true;
        }

    }

    public final void handleInput() {
        int selection;
        switch (GameEngine.state) {
            case 0:
                if (GameEngine.isKeyPressed(-1)) {
                    GameEngine.setState(1);
                }
                break;
            case 1:
                selection = GameEngine.getSelection();
                // A selection of -2 returns to state 0.
                if (selection != -2) {
                    switch (selection) {
                        // Selection 3 sets mode 1 and then starts the same transition as 4; other
                        // selections do nothing.
                        case 3:
                            GameEngine.setMode(1);
                            // falls through to start the game
                        case 4:
                            Sound.click();
                            GameEngine.startTransition(10);
                        default:
                            break;
                    }
                } else {
                    GameEngine.setState(0);
                }
        }

    }

    public final void render(Graphics graphics) {
        // The mask 25 is binary 11001, so in state 1 the cover is drawn only for cursor 0, 3 or 4.
        if (GameEngine.state == 0 || GameEngine.state == 1 && (1 << GameEngine.cursor & 25) != 0) {
            GameEngine.drawBackground(graphics, -1);
            sprites.draw(graphics, 0, 0, 0, GameEngine.offsetX, GameEngine.offsetY, 0, 3);
            sprites.draw(graphics, 1, 0, 0, GameEngine.offsetX, GameEngine.offsetY, 0, 33);
        }

        switch (GameEngine.state) {
            case 0:
                // The message blinks: it is drawn on 7 of every 10 frames.
                if (Assets.frame % 10 < 7) {
                    Assets.drawText(graphics, message, -16777216, -1, 0, 0, GameEngine.offsetX, GameEngine.offsetY, 495, 3);
                }
                break;
            case 1:
                GameEngine.drawMenu(graphics);
        }

    }
}
