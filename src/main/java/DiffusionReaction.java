import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

// Diffusion reaction simulation in the Processing Development Environment

public class DiffusionReaction extends PApplet {
  
  // Simulation 512x512 buffer scaled to fill the window
  
  boolean started = false;
  PFont font;
  PImage loadScreen;
  
  int simulationWidth = 512;
  int simulationHeight = 512;
  
  int windowWidth = 512;
  int windowHeight = 512;
  
  PImage backBuffer;
  
  // Array of 2-buffered float buffers
  
  float[][] g1Buffer;   // U
  float[][] g2Buffer;   // V
  
  boolean[] frozen;
  
  // 0 or 1 referencing the current buffer
   
  int bufferIndex = 0;
  
  int steps = 0;
  
  float minValue, maxValue;
  int iterations = 0;
  
  //Parameters
  float Dg = 0.04848832f;	  // Diffusion Rate U
  float Ds = 0.37527823f;	  // Diffusion Rate V
                          
  float a1 = .08f;         // U From U Multiplier
  float a2 = .08f;         // U From V Multiplier
  float a3 = .04f;         // U From U Base
  float a4 = .04f;         // U Decay
  
  float b1 = .10f;         // V From U Multiplier
  float b3 = .15f;          // V From V Base
  float b4 = .05f;          // V Decay
  
  float evolveSpeed = 1;
         
  public void setup() {
   
    size(windowWidth, windowHeight);
    font = loadFont("Cambria-18.vlw");
    loadScreen = loadImage("loadscreen.jpg");

    // Display buffer
   
    backBuffer = createImage(simulationWidth, simulationHeight, RGB);
    
    resetSimulation();
    // draw() runs once to show the load screen, and the first key press calls loop().
    noLoop();
  }
  
  public void draw() {
    
    if (started == false) {

      background(0);
      image(loadScreen, 0, 0, width, height);
      fill(255);
      textAlign(CENTER, CENTER);
      textFont(font);
      text("Press any key to start", width/2, height/2);

      return;
    } 
    
    simulationStep();
    render(backBuffer);
    
    // Scale our 512x512 to fill the display window
    
    image(backBuffer, 0, 0, windowWidth, windowHeight);
  }
  
  public void keyPressed() {
    
    if (started == false) {
      
      started = true;
      loop();
      return;
    } else {
    
      if (key == ' ') {
    
        println("Dg " + Dg + " Ds " + Ds);
        resetSimulation();
      }

      if (key == '\n' || key == '\r') {
        
        // The loop keeps running, but draw() shows the load screen again until the next key press.
        started = false;
      }
      
      if (key == '+') {
      
        // '+' and '_' are the shifted '=' and '-', so Shift adjusts Dg and the plain keys adjust
        // Ds, by 1% per press.
        Dg *= 1.01f;
        println("Dg " + Dg + " Ds " + Ds);
      }
      
      if (key == '_') {
      
        Dg /= 1.01f;
        println("Dg " + Dg + " Ds " + Ds);
      }
      
      if (key == '=') {
      
        Ds *= 1.01f;
        println("Dg " + Dg + " Ds " + Ds);
      }
      
      if (key == '-') {
      
        Ds /= 1.01f;
        println("Dg " + Dg + " Ds " + Ds);
      }
   }
  }
  
  // Reset array buffer memory and run the InitMeinhardt method
  // on the current buffer.
   
  public void resetSimulation() {
    
    g1Buffer = new float[2][];
    g2Buffer = new float[2][];
    
    frozen = new boolean[simulationWidth*simulationHeight];
    
    g1Buffer[0] = new float[simulationWidth*simulationHeight];
    g1Buffer[1] = new float[simulationWidth*simulationHeight];
    
    g2Buffer[0] = new float[simulationWidth*simulationHeight];
    g2Buffer[1] = new float[simulationWidth*simulationHeight];
    
    InitMeinhardt(bufferIndex);
  }
   
  // We pass in buffer indices as parameters
  
  // nextIndex is 1 - bufferIndex, so we just exclusive-or it
  
  public void simulationStep() {
    
    // Swap before computing, so afterwards this.bufferIndex names the buffer just written and
    // render() shows the newest state.
    int bufferIndex = this.bufferIndex;
    this.bufferIndex ^= 1;
    int nextIndex = this.bufferIndex;
    
    iterations++;
    MeinhardtStripes(bufferIndex, nextIndex);
  }
  
  // Initialise a basic diffusion-reaction simulation
  
  public void InitMeinhardt(int index) {
    
    // References to U and V buffers are fixed at this
    // index for the duration of the routine
    
    float[] gU = g1Buffer[index];
    float[] gV = g2Buffer[index];
    int i, j, coordinate;
    int pixel;
    
    background(0);
    stroke(255,255,255);
    
    // Randomly place germinal stripes onscreen
    
    for (int k = 0; k < 10; k++) {
      
      float x = random(0, simulationWidth);
      float y = random(0, simulationHeight);
      line(x, y, x + random(-8, 8), y + random(-8, 8));
    }
    
    // Pixels drawn non-black on the screen will be the freeze mask
    
    // The drawn stripes become fixed sources of the U chemical,
    // everything else starts at zero
    
    for(i = 0; i < simulationWidth; i++) {
      for(j = 0; j < simulationHeight; j++) {
        
        // Row-major index: x plus y times the width.
        coordinate = i + j * simulationWidth;
        
        // The seed is read back from the sketch canvas, so the window must be at least as large as
        // the simulation.
        pixel = get(i, j);
        
        frozen[coordinate] = false;
        gU[coordinate] = 0;
        gV[coordinate] = 0;
        
        // background(0) leaves exactly color(0), so any pixel touched by a drawn stripe differs
        // from it and becomes a source.
        if (pixel != color(0)) {
          
          // Inside the stripe region we set a
          // constant level of U chemical
          
          gU[coordinate] = 1;
          
          // All non-black pixels are frozen
          
          frozen[coordinate] = true;
        }
      }
    }
  }
  
  // Read from the buffers at index as the current buffers.
  
  // Generate new chemical U and V values in the buffers at nextIndex.
  
  // Dg is the diffusion rate for the U chemical, Ds is for the V chemical.
  
  public void MeinhardtStripes(int index, int nextIndex) {
    
    // Long lines but fast access, as with InitMeinhardt method
    // references to U and V buffers are set for the duration
    // of the method at the supplied index
    
    float[] gU = g1Buffer[index];    // Current buffer
    float[] gV = g2Buffer[index];
    float[] nextU = g1Buffer[nextIndex];  // Back buffer (new results calculated here)
    float[] nextV = g2Buffer[nextIndex];
    
    // Index offsets relative to the current position
    
    int coordinate, left, right, up, down;
    float lapU;
    float lapV;
    float u;
    float v;
    float reactU;
    float reactV;
    float dU, dV;
    float limit = .2f;
    
    // Only U is tracked, over interior cells including frozen ones, and render() uses this range
    // to scale brightness.
    minValue = 9999;
    maxValue = -9999;
    
    // Calculate U and V laplacians
    
    for (int j = 1; j < simulationHeight-1; j++) {
      for (int i = 1; i < simulationWidth-1; i++) {
        
        coordinate = (i + j*simulationWidth);
        
        if (frozen[coordinate] == true) {
          
          // Frozen cells are copied across so their value survives the buffer swap and keeps
          // acting as a fixed source.
          nextU[coordinate] = gU[coordinate];
          nextV[coordinate] = gV[coordinate];
        } else {
          
          // Immediate neighbours (horizontal and vertical)
        
          left = coordinate - 1;
          right = coordinate + 1;
          up = coordinate - simulationWidth;
          down = coordinate + simulationWidth;
          
          u = gU[coordinate];
          v = gV[coordinate];
          
          // Five-point Laplacian: a cell at 0 with all four neighbours at 1 gives lapU = 4.
          lapU = (gU[left] + gU[right] + gU[up] + gU[down]) - 4 * gU[coordinate];
          lapV = (gV[left] + gV[right] + gV[up] + gV[down]) - 4 * gV[coordinate];
          
          // diffusion and reaction
          
          reactU = (a1 * u - a2 * v + a3);
          reactV = (b1 * u - b3);
          
          dU = (reactU - a4 * u + Dg * lapU);
          dV = (reactV - b4 * v + Ds * lapV);
          
          // Each cell's change is capped at ±0.2 per step, so with evolveSpeed 1 no value moves
          // more than 0.2 per iteration.
          dU = min(limit, max(-limit, dU));
          dV = min(limit, max(-limit, dV));
          
          // Write to the back buffer
          
          nextU[coordinate] = max(0, gU[coordinate] + evolveSpeed * dU);
          nextV[coordinate] = max(0, gV[coordinate] + evolveSpeed * dV);
        }
        
        minValue = min(minValue, nextU[coordinate]);
        maxValue = max(maxValue, nextU[coordinate]);
      }
    }
   }
   
    // Generate color for display by interpolating between black and white
     
    public void render(PImage image) {
       
      image.loadPixels();
      int i;
     
      int black = color(0, 0, 0);
      int white = color(255, 255, 255);
      
      // Points to the current U buffer

      float gU[] = g1Buffer[bufferIndex];
      
      float fraction;
      float range = maxValue - minValue;
      
      for (i = 0; i < simulationWidth*simulationHeight; i++) {

        // Scale the U buffer to produce the display color
        
        fraction = (gU[i] - minValue)/range;
        int c = lerpColor(black, white, fraction);
        image.pixels[i] = c;
       }
     
      image.updatePixels();
    }
    
  static public void main(String args[]) {
                                          
    PApplet.main(new String[]{"--present", "--bgcolor=#666666", "--stop-color=#cccccc", "DiffusionReaction"});
  }
}
