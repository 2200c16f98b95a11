/*
 * Builds a frequency-domain model of a railway track for one stored track record. trackClass reads
 * rail, pad, sleeper and ballast parameters from a Derby database and replaces many of them with
 * built-in presets. The JavaRodel constructor then walks a 1/12-octave grid from about 41 Hz to
 * 6.1 kHz. At each frequency it reduces pad, sleeper and ballast to a complex support stiffness
 * per metre and passes it to rodel_1, which returns two rail waves with their residues for
 * vertical and lateral motion; the results go into the array fields. ModalSleeper supplies a
 * flexible-beam sleeper when selected, and getTDR reads the stored poles, so it only works after
 * construction.
 */
package TNE;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.ejml.data.MatrixType;
import org.ejml.data.ZMatrixRMaj;
import org.ejml.simple.SimpleMatrix;

/**
 * All computation runs in the constructor. The array fields are indexed first by frequency, in the
 * same order as rmfrq, and then by a fixed slot number described at each field.
 */
class JavaRodel
{
    /**
     * Filled by the constructor; it has one entry per grid point, 88 with the constants below.
     */
    double[] rmfrq;                     /* Analysis frequencies  */
    /**
     * Slot 0 is vertical and slot 2 lateral, each jω times the summed residues of both waves. Slot
     * 1 is the vertical–lateral cross term, or zero when cross coupling is disabled.
     */
    TNE_Complex rfrs[][];                  /* Super rail TR */
    /**
     * Slots 0–1 hold the two vertical poles and slots 2–3 the two lateral poles, negated so that
     * their real parts are not negative.
     */
    TNE_Complex rwno[][];                  /* Super rail poles (left and rail) */
    /**
     * Slots 0–1 hold the vertical waves and 6–7 the lateral waves, each jω times one residue.
     * Slots 4–5 hold cross terms per wave, and 2–3 repeat 4–5.
     */
    TNE_Complex rfrw[][];                  /* Waveguide r (left and rail) */
    /**
     * A 4×4 table of waves by motion components, flattened column by column into 16 entries; see
     * the transpose loop below.
     */
    TNE_Complex rwsh[][];                  /* Waveguide s (left and rail) */
    /**
     * Rail-seat mobility of a flexible sleeper. It is replaced by ModalSleeper's array only when
     * sleeper.iswch is not 1; otherwise its entries stay null.
     */
    TNE_Complex Y1[];
    double[] Yavg;


    /**
     * Sets the database folder before constructing, because trackClass builds its connection URL
     * from TNE_dBpath. The model is built for track ID 1 and the result is discarded.
     */
    public static void main(String[] args) {
        TrainNoiseExpert.TNE_dBpath=System.getenv("AppData")+"\\Northfield Institute\\Train Noise Expert\\Current";
        TrainNoiseExpert.TNE_templatePath=System.getenv("AppData")+"\\Northfield Institute\\Train Noise Expert\\Default";
        new JavaRodel(1);
    }

    JavaRodel(Integer trackID)
    {
        // Every track property used below comes from this object. Its nested parts are read
        // directly, without null checks.
        trackClass track = new trackClass(trackID);
        railClass rail = track.rail;
        sleeperClass sleeper = track.sleeper;
        ballastClass ballast = track.ballast;
        padClass pad = track.pad;

        // 10^0.3 is about 1.995, so one step of G is close to one octave, and N points per step
        // give the 1/12-octave spacing.
        double G=Math.pow(10.,.3);      /* Ratio between succesive frequencies */
        double N=12.;                   /* Number of points per octave */
        double fr=1.E3;                 /* Reference frequency */
        double rrfst=40.,rrfen=6.E3;    /* Frequency range */

        // Converts the band edges to grid indices relative to fr. For 40 Hz: log10(0.04)/0.3·24 ≈
        // −111.8, then (−111.8−1)/2 ≈ −56.4, which rounds to −56. For 6 kHz the same steps give
        // 30.6, which rounds to 31, so nfreq = 31−(−56)+1 = 88.
        int dec_low=(int)Math.round((Math.log10(rrfst/fr)/Math.log10(G)*N*2.-1.)/2.);
        int dec_high=(int)Math.round((Math.log10(rrfen/fr)/Math.log10(G)*N*2.-1.)/2.);
        int nfreq=dec_high-dec_low+1;

        rmfrq=new double[nfreq];
        double omega[]=new double[nfreq];

        for(int iF=0; iF<nfreq; iF++)
        {
            // The exponent (2k+1)/(2N) offsets each point by half a step from fr. Index 0 (k =
            // −56) gives 1000·10^(0.3·−111/24) ≈ 41.0 Hz, and the last point (k = 31) gives about
            // 6.13 kHz.
            rmfrq[iF]=fr*Math.pow(G,(2.*(dec_low+iF)+1.)/(2.*N));  /* 1/N octave logarithmic scale for rninp frequencies */
                                               /* Analysis frequencies */
            omega[iF]=2.*Math.PI*rmfrq[iF];
        }

        // Shear modulus E/(2(1+ν)). With the defaults 210e9 and 0.3, this is about 80.8e9 Pa.
        double g=rail.e/(2.*(1.+rail.pois));
        double gakv=0.0;
        // Mass per metre divided by density gives the cross-section area. For 60 kg/m and 7850
        // kg/m³, that is about 7.64e-3 m².
        double area=rail.rhoa/rail.rho;
        // Bending stiffness divided by E gives the second moment of area; with the defaults,
        // 6.42e6/210e9 ≈ 3.06e-5 m⁴.
        double ai=rail.eiv/rail.e;
        // Shear stiffness of the vertical section: G·A·kappa.
        gakv=g*area*rail.kappav;

        // Rotary inertia per metre, ρ·I, for vertical bending. Lateral bending gets its own value
        // below from eil.
        double rhoiv=rail.rho*ai;

        area=rail.rhoa/rail.rho;
        ai=rail.eil/rail.e;
        double gakl=g*area*rail.kappal;

        double rhoil=rail.rho*ai;

        // Ballast model switch: 1 constant, 2 frequency-dependent, 3 from a file, 4 viscous
        // damping.
        int ibal=ballast.iswch;

        // These default arrays are replaced by ModalSleeper's arrays when the flexible-sleeper
        // branch runs.
        Y1 = new TNE_Complex[nfreq];
        Yavg = new double[nfreq];

/* Ballast stiffness and loss factor per frequency */

        double[] Kv = new double[nfreq];
        // Kv and eta are filled only in the rigid-sleeper branch, and only that branch reads them.
        double[] eta = new double[nfreq];

        // Value 1 treats the sleeper as a rigid mass between pad and ballast. Any other value
        // hands the vertical support to ModalSleeper.
        if (sleeper.iswch==1)
        {
            switch(ballast.iswch)
            {
                case 2:             //Variable stiffnesses
                    for(int iF=0;iF<nfreq; iF++)
                    {
                        // Above f0 the stiffness grows in proportion to frequency. For example, kv
                        // = 200e6 and f0 = 100 give 400e6 at 200 Hz.
                        if (rmfrq[iF] > ballast.f0)
                        {
                            Kv[iF]=ballast.kv*rmfrq[iF]/ballast.f0;
                        } else {
                            Kv[iF]=ballast.kv;
                        }
                        eta[iF]=ballast.etav;
                    }
                    break;
                // Column 0 of the file is read as stiffness and column 1 as loss factor.
                case 3:             //Variable sptiffness from file
                    TNE_Spectrum Kspec = TNE_Spectrum.fromFile(new File(ballast.kbfil),0);
                    TNE_Spectrum etaspec = TNE_Spectrum.fromFile(new File(ballast.kbfil),1);
                    for (int iF=0; iF < Kspec.values.length; iF++)
                    {
                        // The file values are in decibels. Stiffness uses 20·log10 and loss factor
                        // 10·log10, so 160 dB becomes 1e8.
                        Kspec.values[iF] = Math.pow(10.,Kspec.values[iF]/20.);
                        etaspec.values[iF] = Math.pow(10.,etaspec.values[iF]/10.);
                    }
                    // Resamples both spectra onto rmfrq, so index iF lines up with the analysis
                    // grid.
                    Kspec = Kspec.interpolateSpectrum(rmfrq);
                    etaspec = etaspec.interpolateSpectrum(rmfrq);
                    for (int iF=0; iF<nfreq; iF++)
                    {
                        Kv[iF]=Kspec.values[iF];
                        eta[iF]=etaspec.values[iF];
                    }
                    break;
                // Covers the constant and viscous models. In the viscous case eta is not read
                // later, because Kvd uses ballast.cv instead.
                default:
                    for(int iF=0; iF<nfreq;iF++)
                    {
                        Kv[iF]=ballast.kv;
                        eta[iF]=ballast.etav;
                    }
                    break;
            }
        } else {
            // ModalSleeper must receive the same frequency grid, so that its Y1 and Yavg line up
            // with rmfrq.
            ModalSleeper ms = new ModalSleeper(sleeper,ballast, rmfrq);
            Y1 = ms.Y1;
            Yavg = ms.Yavg;
        }


        /* Matrices for force and moment from peak wave deflection */
        TNE_Complex[] csb = new TNE_Complex[2];
        // Two-element arrays: index 0 is vertical and index 1 is lateral.
        TNE_Complex[] cseq = new TNE_Complex[2];
        TNE_Complex[] csleep = new TNE_Complex[2];

        /* Rail TR and superposition factors */
        rfrs = new TNE_Complex[nfreq][3];

        /* Waveguide transmission factors */
        rfrw=new TNE_Complex[nfreq][8];

        /* Moodal poles for left and right rail */
        rwno = new TNE_Complex[nfreq][4];

        /* Waveguide "s" factors */
        rwsh = new TNE_Complex[nfreq][16];


        TNE_Complex j = new TNE_Complex(0., 1.);

        TNE_Complex one = new TNE_Complex(1., 0.);

        TNE_Complex zero = new TNE_Complex();

        /* rodel initialisation */
        TNE_Complex[] cei = new TNE_Complex[2];
        // Complex bending stiffness EI(1+jη), where the loss factor enters as the imaginary part.
        cei[0] = one.add((j.multiply(rail.etav))).multiply(rail.eiv);
        cei[1] = one.add((j.multiply(rail.etal))).multiply(rail.eil);

        TNE_Complex[] cgak = new TNE_Complex[2];
        // Complex shear stiffness with the same rail loss factor as bending.
        cgak[0] = one.add((j.multiply(rail.etav))).multiply(gakv);
        cgak[1] = one.add((j.multiply(rail.etal))).multiply(gakl);

        TNE_Complex[] csp = new TNE_Complex[2];
        // Pad stiffness spread per metre of rail. For example, 250e6 N/m over 0.6 m spacing gives
        // about 4.17e8 N/m² at (1+0.2j).
        csp[0] = one.add((j.multiply(pad.etav))).multiply(pad.kv).divide(sleeper.spac);
        csp[1] = one.add((j.multiply(pad.etal))).multiply(pad.kl).divide(sleeper.spac);



        for(int iF=0;iF<nfreq;iF++)
        {
            double omega2 = Math.pow(omega[iF],2.);

            // Lateral ballast support per metre: k + jωc for the viscous model, k(1+jη) otherwise.
            if (ibal == 4) {
                csb[1] = ((j.multiply(omega[iF])).multiply(ballast.cl)).add(ballast.kl).divide(sleeper.spac);
            } else {
                csb[1] = (one.add((j.multiply(ballast.etal)))).multiply(ballast.kl).divide(sleeper.spac);
            }

            // Sleeper mass per metre times ω². For example, 140 kg over 0.6 m gives 233.3·ω².
            double cmsom2 = sleeper.m*omega2/sleeper.spac;

            double cmrom2 = rail.rhoa*omega2;

            // Rigid sleeper: pad and ballast act in series, with the sleeper mass between them.
            if (sleeper.iswch == 1)
            {
                TNE_Complex Kvd;
                if (ibal==4) {
                    // The viscous model ignores Kv's loss factor and adds jωc instead.
                    Kvd = j.multiply(omega[iF]).multiply(ballast.cv).add(Kv[iF]);
                } else {
                    Kvd = one.add(j.multiply(eta[iF])).multiply(Kv[iF]);
                }

                // An under-sleeper pad sits in series with the ballast, giving
                // k_usp·k_b/(k_usp+k_b).
                if (sleeper.usp_switch == 1)
                {
                    TNE_Complex susp = one.add(j.multiply(sleeper.usp_etav)).multiply(sleeper.usp_kv);
                    Kvd = susp.multiply(Kvd).divide(susp.add(Kvd));
                }

                csb[0] = Kvd.divide(sleeper.spac);

                for(int iC=0;iC<2;iC++)
                {
                    // Equivalent support per metre seen by the rail: k_p(k_b − mω²)/(k_p + k_b −
                    // mω²). csleep is the ratio of sleeper motion to rail motion, k_p/(k_p + k_b −
                    // mω²).
                    cseq[iC] = (csp[iC].multiply((csb[iC].subtract(cmsom2)))).divide(csp[iC].add(csb[iC]).subtract(cmsom2));
                    csleep[iC] = csp[iC].divide(csp[iC].add(csb[iC]).subtract(cmsom2));
                }
            } else {
                // Since Y1 = jω·u/F, jω/Y1 is the dynamic stiffness F/u at the rail seat, spread
                // per metre by the spacing. Only the vertical direction uses the flexible sleeper;
                // lateral keeps the rigid-mass formula.
                TNE_Complex ks1 = (j.multiply(omega[iF])).divide(Y1[iF]).divide(sleeper.spac);
                TNE_Complex ksavg = (j.multiply(omega[iF])).divide(Yavg[iF]).divide(sleeper.spac);

                cseq[0] = (csp[0].multiply(ks1)).divide(csp[0].add(ks1));
                cseq[1] = (csp[1].multiply((csb[1].subtract(cmsom2)))).divide(csp[1].add(csb[1]).subtract(cmsom2));

                // Vertical sleeper-to-rail motion ratio, built from the averaged sleeper response.
                // Only its magnitude is kept, as a real number.
                csleep[0] = new TNE_Complex((csp[0].divide(ksavg)).divide(csp[0].divide(ks1).add(one)).mod());
                csleep[1] = csp[1].divide(csp[1].add(csb[1]).subtract(cmsom2));
            }
            // One rail-wave solution per direction, each using its own bending stiffness, shear
            // stiffness, rotary inertia and support.
            rodel_1 rodelv = new rodel_1(cei[0],cgak[0],omega2,rhoiv, cseq[0], cmrom2);
            rodel_1 rodell = new rodel_1(cei[1],cgak[1],omega2,rhoil, cseq[1], cmrom2);

            // 2π·rmfrq equals omega[iF]. Multiplying the residue sum by jω turns the rail's point
            // response into a mobility-type quantity.
            rfrs[iF][0] = j.multiply(2.*Math.PI*rmfrq[iF]).multiply(rodelv.cres1.add(rodelv.cres2));
            rfrs[iF][2] = j.multiply(2.*Math.PI*rmfrq[iF]).multiply(rodell.cres1.add(rodell.cres2));


            rfrw[iF][0] = j.multiply(2.*Math.PI*rmfrq[iF]).multiply(rodelv.cres1);
            rfrw[iF][1] = j.multiply(2.*Math.PI*rmfrq[iF]).multiply(rodelv.cres2);

            rfrw[iF][6] = j.multiply(2.*Math.PI*rmfrq[iF]).multiply(rodell.cres1);
            rfrw[iF][7] = j.multiply(2.*Math.PI*rmfrq[iF]).multiply(rodell.cres2);


            // A positive xdb disables coupling: every cross entry becomes zero.
            if (rail.xdb > 0.) {
                //No cross wave

                rfrs[iF][1] = zero;

                rfrw[iF][2] = zero;
                rfrw[iF][3] = zero;
                rfrw[iF][4] = zero;
                rfrw[iF][5] = zero;
            } else {
                // Converts the coupling level from dB to an amplitude factor; the default −7 dB
                // gives about 0.447.
                double fact = Math.pow(10.,rail.xdb/20.);
                // The cross term is the geometric mean of the vertical and lateral values, scaled
                // by the coupling factor and given the sign in xsign.
                rfrs[iF][1] = (rfrs[iF][0].multiply(rfrs[iF][2]).sqrt()).multiply(fact);
                rfrs[iF][1] = rfrs[iF][1].multiply(rail.xsign);

                // The same rule is applied wave by wave. The product of two square roots is used
                // here, where rfrs above takes the square root of the product.
                rfrw[iF][4] = ((rfrw[iF][0].sqrt()).multiply(rfrw[iF][6].sqrt())).multiply(fact);
                rfrw[iF][5] = ((rfrw[iF][1].sqrt()).multiply(rfrw[iF][7].sqrt())).multiply(fact);

                rfrw[iF][4] = rfrw[iF][4].multiply(rail.xsign);
                rfrw[iF][5] = rfrw[iF][5].multiply(rail.xsign);

                // Slots 2–3 mirror 4–5, so the cross coupling is symmetric between the two
                // directions.
                rfrw[iF][2] = rfrw[iF][4];
                rfrw[iF][3] = rfrw[iF][5];
            }
/* Modal poles */
            rwno[iF][0] = rodelv.cpoles[0].negate();
            rwno[iF][1] = rodelv.cpoles[1].negate();
            rwno[iF][2] = rodell.cpoles[0].negate();
            rwno[iF][3] = rodell.cpoles[1].negate();

            /* Waveshapes */
            TNE_Complex[][] wshap = new TNE_Complex[4][4];
            wshap[0][0]=one;
            wshap[1][0]=one;
            wshap[2][0]=zero;
            wshap[3][0]=zero;

            wshap[0][1]=zero;
            wshap[1][1]=zero;
            wshap[2][1]=one;
            wshap[3][1]=one;

            wshap[0][2]=csleep[0];
            wshap[1][2]=csleep[0];
            wshap[2][2]=zero;
            wshap[3][2]=zero;

            wshap[0][3]=zero;
            wshap[1][3]=zero;
            wshap[2][3]=csleep[1];
            wshap[3][3]=csleep[1];

            /* Transpose wshap and put it in rwsh */
            for(int iC=0; iC<4; iC++)
            {
                for(int iR=0;iR<4; iR++)
                {
                    // Column-major flattening: for example, rwsh[iF][9] = wshap[1][2], the
                    // vertical sleeper ratio for vertical wave 1.
                    rwsh[iF][4*iC+iR]=wshap[iR][iC];
                }
            }
        }
    }


    /**
     * Solves s⁴ + c2·s² + c3 = 0 for a rail section on a continuous support of stiffness cseq. It
     * keeps one pole of each ± pair together with its residue.
     */
    private class rodel_1 {
        TNE_Complex cres1;
        TNE_Complex cres2;
        TNE_Complex cpoles[] = new TNE_Complex[2];
                
        rodel_1(TNE_Complex cei, TNE_Complex cgak, double omega2, double rhoi, TNE_Complex cseq, double cmrom2)
        {
            // This local array of four poles hides the two-element field of the same name. Only
            // the two chosen poles are copied into the field at the end.
            TNE_Complex[] cpoles = new TNE_Complex[4];
            // Rail inertia minus support stiffness, per metre.
            TNE_Complex cterm = (new TNE_Complex(cmrom2)).subtract(cseq);

            TNE_Complex c1 = ((new TNE_Complex(rhoi*omega2)).subtract(cgak)).divide(cei);
            TNE_Complex c2 = (cterm.divide(cgak)).add(((new TNE_Complex(rhoi*omega2)).divide(cei)));
            TNE_Complex c3 = ((cterm.multiply((new TNE_Complex(rhoi*omega2)).subtract(cgak))).divide(cgak.multiply(cei)));

            // The discriminant root of the quadratic in s², giving s² = (−c2 ± croot)/2.
            TNE_Complex croot = (((c2.square()).subtract(c3.multiply(4.))).sqrt());

            cpoles[0] = ((croot.subtract(c2)).divide(2.)).sqrt();

            cpoles[1] = (((croot.add(c2)).negate()).divide(2.)).sqrt();

            // Each root s² yields a ± pair of poles, stored at indices 2 and 3.
            cpoles[2]=cpoles[0].negate();
            cpoles[3]=cpoles[1].negate();

            /* Sort out poles to make sure real part of pole 1 is negative */
            int i1 = 0;
            // Keeps the pole of the pair with a negative real part. When the real part is within
            // 1e-6 of zero, it keeps the one whose imaginary part is not positive.
            if (Math.abs(cpoles[i1].getRe()) < 1.e-6)
            {
                if (cpoles[i1].getIm() > 0.) {
                    i1=2;
                }
            } else if (cpoles[i1].getRe() > 0.) {
                i1=2;
            }
            int i2 = 1;
            if (Math.abs(cpoles[i2].getRe()) < 1.e-6)
            {
                if (cpoles[i2].getIm() > 0.) {
                    i2=3;
                }
            } else if (cpoles[i2].getRe() > 0.) {
                i2=3;
            }

            double ph1 = cpoles[i1].getArg();
            double ph2 = cpoles[i2].getArg();
            // Orders the pair so the first pole has the smaller absolute argument. When the
            // arguments match within 1e-6, the lower imaginary part goes first.
            if ((Math.abs(ph1-ph2) < 1.e-6 && cpoles[i1].getIm() > cpoles[i2].getIm()) || Math.abs(ph1) > Math.abs(ph2)) {
                int itmp = i1;
                i1=i2;
                i2=itmp;
            }

            /* Modal positions */
            this.cres1 = TNE_Complex.divideComplex(TNE_Complex.addComplex(cpoles[i1].square(),c1),
                    TNE_Complex.multiplyComplex(cgak,TNE_Complex.addComplex(TNE_Complex.multiplyComplex(new TNE_Complex(4.),
                            TNE_Complex.powComplex(cpoles[i1], 3)),TNE_Complex.multiplyComplex(c2.multiply(2.),cpoles[i1])))).negate();
            // For each kept pole s, the residue is −(s² + c1) / (cgak·(4s³ + 2·c2·s)); the
            // denominator factor is the derivative of the quartic. cres1 and cres2 therefore line
            // up with field cpoles[0] and cpoles[1].
            this.cres2 = TNE_Complex.divideComplex(TNE_Complex.addComplex(cpoles[i2].square(),c1),
                    TNE_Complex.multiplyComplex(cgak,TNE_Complex.addComplex(TNE_Complex.multiplyComplex(new TNE_Complex(4.),
                            TNE_Complex.powComplex(cpoles[i2], 3)),TNE_Complex.multiplyComplex(c2.multiply(2.),cpoles[i2])))).negate();
            this.cpoles[0] = cpoles[i1];
            this.cpoles[1] = cpoles[i2];
        }
    }
    /**
     * Sleeper properties. L stores half the length, because trackClass halves the database value
     * and ModalSleeper doubles it back.
     */
    private class sleeperClass
    {
        double e, eta, pois, rho, kappa, L, hs, hc, x0, wts, wbs, wtc, wbc, spac, m;
        /**
         * iswch 1 selects the rigid-mass model and any other value the flexible beam. usp_switch 1
         * adds the under-sleeper pad.
         */
        int iswch, usp_switch;
        double usp_kv, usp_etav;
        
        sleeperClass(double e, double eta, double pois, double rho, double kappa, double L, double hs, double hc,
                double x0, double wts, double wbs, double wtc, double wbc, int iswch, double spac, double m,
                int usp_switch, double usp_kv, double usp_etav)
        {
            this.e=e;
            this.eta=eta;
            this.pois=pois;
            this.rho=rho;
            this.kappa=kappa;
            this.L=L;
            this.hs=hs;
            this.hc=hc;
            this.x0=x0;
            this.wts=wts;
            this.wbs=wbs;
            this.wtc=wtc;
            this.wbc=wbc;
            this.iswch=iswch;
            this.spac=spac;
            this.m=m;
            this.usp_switch=usp_switch;
            this.usp_kv=usp_kv;
            this.usp_etav=usp_etav;
        }
        /**
         * Defaults for a concrete mono-block sleeper, using the flexible model and no
         * under-sleeper pad.
         */
        sleeperClass()
        {
            this.e=41.3E9;
            this.eta=0.02;
            this.pois=0.15;
            this.rho=2750.;
            this.kappa=.83;
            this.L=1.3;
            this.hs=0.22;
            this.hc=0.175;
            this.x0=0.5;
            this.wts=0.15;
            this.wbs=0.3;
            this.wtc=0.15;
            this.wbc=0.24;
            this.iswch=2;
            this.spac=0.6;
            this.m=140.;
            this.usp_switch = 0;
            this.usp_kv=500.E6;
            this.usp_etav=0.2;
        }
    }
    /**
     * Rail beam properties. rhoa is mass per metre.
     */
    private class railClass
    {
        /**
         * xdb is the cross-coupling level in dB, where a positive value disables coupling. xsign
         * is the sign applied to the cross terms.
         */
        double e, pois, kappav, kappal, rhoa, rho, eiv, eil, etav, etal, xdb;
        int xsign;
        
        railClass(double e, double pois, double kappav, double kappal, double rhoa, double rho,
                double eiv, double eil, double etav, double etal, double xdb, int xsign)
        {
            this.e = e;
            this.pois = pois;
            this.kappav = kappav;
            this.kappal = kappal;
            this.rhoa = rhoa;
            this.rho = rho;
            this.eiv = eiv;
            this.eil = eil;
            this.etav = etav;
            this.etal = etal;
            this.xdb = xdb;
            this.xsign = xsign;
        }
        /**
         * Defaults match the UIC60 preset in trackClass.
         */
        railClass()
        {
            this.e=210.E9;
            this.pois=0.3;
            this.rho=7850.;
            this.kappav = 0.4;
            this.kappal=0.4;
            this.etav=0.02;
            this.etal=0.02;
            this.rhoa = 60.;
            this.eiv=6.42E6;
            this.eil=1.07E6;
            this.xdb=-7.;
            this.xsign=-1;
        }
    }
    /**
     * Groups the four track components. Fields assigned before an exception in the database
     * constructor keep their values; the rest stay null.
     */
    private class trackClass
    {
        ballastClass ballast;
        railClass rail;
        sleeperClass sleeper;
        padClass pad;

        /**
         * Builds every component from its default constructor, without touching the database.
         */
        trackClass()
        {
            this.ballast = new ballastClass();
            this.rail = new railClass();
            this.sleeper = new sleeperClass();
            this.pad = new padClass();
        }

        /**
         * Reads the row with the given ID and lets preset type names replace database values
         * before building each component.
         */
        trackClass(int trackID)
        {
            Connection con = null;
            Statement stmt = null;
            ResultSet rs = null;

            // Labels the error message when a ballast file cannot be found.
            String currentInputFile = "";

            try
            {
                // The Derby URL points at the folder held in TNE_dBpath, which must be set
                // beforehand.
                String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
                con = DriverManager.getConnection(url,"","");  // This is how to provide a username/password to jdbc
                stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
                rs = stmt.executeQuery("SELECT * FROM TRACKDATA WHERE ID=" + trackID);
                // A scroll-insensitive result set allows first(); only the first matching row is
                // read.
                rs.first();


                String RAILTYPE = rs.getString("RAILTYPE");
                Double RAILE = rs.getDouble("RAILE");
                Double RAILRHO = rs.getDouble("RAILRHO");
                Double RAILMASS = rs.getDouble("RAILMASS");
                Double RAILPOIS = rs.getDouble("RAILPOIS");
                Double RAILEIV = rs.getDouble("RAILEIV");
                Double RAILEIL = rs.getDouble("RAILEIL");
                Double RAILKAPPAV = rs.getDouble("RAILKAPPAV");
                Double RAILKAPPAL = rs.getDouble("RAILKAPPAL");
                Double RAILETAV = rs.getDouble("RAILETAV");
                Double RAILETAL = rs.getDouble("RAILETAL");
                Double RAILXDB = rs.getDouble("RAILXDB");
                int RAILXSIGN=-1;

                String BALLASTTYPE = rs.getString("BALLASTTYPE");
                String BALLASTSTIFFTYPE = rs.getString("BALLASTSTIFFTYPE");
                Double BALLASTKV = rs.getDouble("BALLASTKV");
                Double BALLASTKL = rs.getDouble("BALLASTKL");
                Double BALLASTKM = rs.getDouble("BALLASTKM");
                Double BALLASTETAV = rs.getDouble("BALLASTETAV");
                Double BALLASTETAL = rs.getDouble("BALLASTETAL");
                Double BALLASTETAM = rs.getDouble("BALLASTETAM");
                Double BALLASTF0 = rs.getDouble("BALLASTF0");
                String BALLASTFILE = rs.getString("BALLASTFILE");
                Double BALLASTCV = rs.getDouble("BALLASTCV");
                Double BALLASTCL = rs.getDouble("BALLASTCL");

                String SLEEPERTYPE = rs.getString("SLEEPERTYPE");
                Double SLEEPERE = rs.getDouble("SLEEPERE");
                Double SLEEPERPOIS = rs.getDouble("SLEEPERPOIS");
                Double SLEEPERRHO = rs.getDouble("SLEEPERRHO");
                Double SLEEPERMASS = rs.getDouble("SLEEPERMASS");
                Double SLEEPERKAPPA = rs.getDouble("SLEEPERKAPPA");
                Double SLEEPERETA = rs.getDouble("SLEEPERETA");
                Double SLEEPERSPAC = rs.getDouble("SLEEPERSPAC");
                // Half length is stored here, and ModalSleeper doubles it back.
                Double SLEEPERLEN = rs.getDouble("SLEEPERLEN")/2.;
                Double SLEEPERHS = rs.getDouble("SLEEPERHS");
                Double SLEEPERHC = rs.getDouble("SLEEPERHC");
                Double SLEEPERXS = rs.getDouble("SLEEPERXS");
                Double SLEEPERWTS = rs.getDouble("SLEEPERWTS");
                Double SLEEPERWBS = rs.getDouble("SLEEPERWBS");
                Double SLEEPERWTC = rs.getDouble("SLEEPERWTC");
                Double SLEEPERWBC = rs.getDouble("SLEEPERWBC");
                boolean USP = rs.getBoolean("USP");
                Double USPKV = rs.getDouble("USPKV");
                Double USPETAV = rs.getDouble("USPETAV");

                Double RAILPADKV = rs.getDouble("RAILPADKV");
                Double RAILPADKL = rs.getDouble("RAILPADKL");
                Double RAILPADETAV = rs.getDouble("RAILPADETAV");
                Double RAILPADETAL = rs.getDouble("RAILPADETAL");

                String RAILPADSTIFFTYPE = rs.getString("RAILPADSTIFFTYPE");
                String RAILPADDAMPTYPE = rs.getString("RAILPADDAMPTYPE");

                switch(BALLASTTYPE)
                {
                    // The ballast preset forces file-based stiffness, with the path resolved
                    // through defFilePath; resolution can throw the error handled below.
                    case "Ballast":
                        BALLASTKV = 200.E6;
                        BALLASTKL = 35.E6;
                        BALLASTKM = 3.;
                        BALLASTETAV = 1.;
                        BALLASTETAL = 2.;
                        BALLASTETAM = 1.;
                        BALLASTCV = 300.E3;
                        BALLASTCL = 600.E3;
                        BALLASTSTIFFTYPE= "From file";
                        /* begin SPECIAL CASE BALLAST STIFFNESS FILE FOLDER HANDLING */
                        BALLASTFILE = ">>BallastStiffness_files/blststif.to";
                        currentInputFile = "Track: " + rs.getString("LABEL") + " (Ballast stiffness file)";
                        FXMLDocumentController.defFilePath dfpball = new FXMLDocumentController.defFilePath(BALLASTFILE);
                        BALLASTFILE = dfpball.getandcheckLongpath();
/* end SPECIAL CASE BALLAST STIFFNESS FILE FOLDER HANDLING */
                        break;
                    // Slab track uses constant, very stiff support. Below, it also forces the
                    // rigid-sleeper model.
                    case "Slab":
                        BALLASTKV = 100.E9;
                        BALLASTKL = 100.E9;
                        BALLASTKM = 1.;
                        BALLASTETAV = 0.5;
                        BALLASTETAL = 0.5;
                        BALLASTETAM = 1.;
                        BALLASTCV = 150.E3;
                        BALLASTCL = 150.E3;
                        BALLASTSTIFFTYPE = "Constant";
                        BALLASTFILE = "blststif.to";
                        break;
                    default:
                        currentInputFile = "Track: " + rs.getString("LABEL") + " (Ballast stiffness file)";
                        // A custom ballast resolves its file path only when the stiffness type is
                        // "From file".
                        BALLASTFILE = BALLASTSTIFFTYPE.equals("From file") ? (new FXMLDocumentController.defFilePath(BALLASTFILE)).getandcheckLongpath() : "blststif.to";
                        break;
                }
                
                // Maps the stiffness type text to the model switch: "From file" gives 3,
                // "Variable" 2, any text containing "viscous" 4, and anything else 1.
                int BALLASTISWCH = BALLASTSTIFFTYPE.equals("From file") ? 3 : (BALLASTSTIFFTYPE.equals("Variable") ? 2 : (BALLASTSTIFFTYPE.contains("viscous") ? 4 : 1));
                
                ballast=new ballastClass(BALLASTISWCH,BALLASTKV,BALLASTKL,BALLASTETAV,BALLASTETAL,BALLASTCV,BALLASTCL,BALLASTFILE,BALLASTKM,BALLASTETAM,BALLASTF0);
                
                // Rail material values come from the database only when the rail type contains
                // "defined"; otherwise the steel defaults apply. RAILXSIGN is −1 on every path.
                if (!RAILTYPE.contains("defined"))
                {
                    RAILE = 210.E9;
                    RAILPOIS = 0.3;
                    RAILRHO = 7850.;
                    RAILKAPPAV = 0.4;
                    RAILKAPPAL = 0.4;
                    RAILETAV = 0.02;
                    RAILETAL = 0.02;
                    RAILXSIGN=-1;
                }
                
                // Named profiles set mass, bending stiffnesses and coupling level; any other type
                // keeps the database values.
                switch(RAILTYPE)
                {
                    case "UIC60":
                        RAILMASS = 60.;
                        RAILEIV = 6.42E6;
                        RAILEIL = 1.07E6;
                        RAILXDB = -7.;
                        break;
                    case "UIC54":
                        RAILMASS = 54.;
                        RAILEIV = 4.84E6;
                        RAILEIL = 0.88E6;
                        RAILXDB = -12.;
                        break;
                    case "S54":
                        RAILMASS = 54.;
                        RAILEIV = 4.36E6;
                        RAILEIL = 0.75E6;
                        RAILXDB = -7.;
                        break;
                    case "S49":
                        RAILMASS = 49.;
                        RAILEIV = 3.81E6;
                        RAILEIL = 0.67E6;
                        RAILXDB = -7.;
                        break;
                }
                // RAILMASS goes into the rhoa slot, which the model divides by density to get the
                // area.
                rail = new railClass(RAILE,RAILPOIS,RAILKAPPAV,RAILKAPPAL,RAILMASS,RAILRHO,RAILEIV,RAILEIL,RAILETAV,RAILETAL,RAILXDB,RAILXSIGN);
                
                // Named stiffness and damping levels replace the database pad values; unlisted
                // names keep them.
                switch(RAILPADSTIFFTYPE)
                {
                    case "High":
                        RAILPADKV=800.E6;
                        RAILPADKL=66.E6;
                        break;
                    case "Medium":
                        RAILPADKV=250.E6;
                        RAILPADKL=33.E6;
                        break;
                    case "Low":
                        RAILPADKV=100.E6;
                        RAILPADKL=13.E6;
                        break;
                    case "Very low":
                        RAILPADKV=50.E6;
                        RAILPADKL=10.E6;
                        break;
                }
                switch(RAILPADDAMPTYPE)
                {
                    case "High":
                        RAILPADETAV=0.4;
                        RAILPADETAL=0.4;
                        break;
                    case "Medium":
                        RAILPADETAV=0.2;
                        RAILPADETAL=0.2;
                        break;
                    case "Low":
                        RAILPADETAV=0.1;
                        RAILPADETAL=0.1;
                        break;
                }
                pad = new padClass(RAILPADKV,RAILPADKL,RAILPADETAV,RAILPADETAL);

                // Sleeper presets set material and mass. Geometry always comes from the database.
                switch(SLEEPERTYPE)
                {
                    case "Mono-block":
                        SLEEPERE=41.3E9;
                        SLEEPERPOIS=0.15;
                        SLEEPERRHO=2750.;
                        SLEEPERMASS=140.;
                        SLEEPERKAPPA=0.83;
                        SLEEPERETA=0.02;
                        break;
                    case "Bi-block":
                        SLEEPERE=41.3E9;
                        SLEEPERPOIS=0.15;
                        SLEEPERRHO=2750.;
                        SLEEPERMASS=120.;
                        SLEEPERKAPPA=0.83;
                        SLEEPERETA=0.02;
                        break;
                    case "Timber":
                        SLEEPERE=20E9;
                        SLEEPERPOIS=0.32;
                        SLEEPERRHO=900.;
                        SLEEPERMASS=50.;
                        SLEEPERKAPPA=0.83;
                        SLEEPERETA=0.05;
                        break;
                }

                // Bi-block sleepers and slab track use the rigid-mass model, and all others the
                // flexible beam. The match is case sensitive, so "Mono-block" is not caught by
                // "i-block".
                int SLEEPERISWCH = (SLEEPERTYPE.contains("i-block") || BALLASTTYPE.equals("Slab")) ? 1 : 2;
                int USP_SWITCH = USP ? 1 : 0;
                
                sleeper = new sleeperClass(SLEEPERE,SLEEPERETA,SLEEPERPOIS,SLEEPERRHO,SLEEPERKAPPA, SLEEPERLEN,SLEEPERHS,SLEEPERHC,
                        SLEEPERXS,SLEEPERWTS,SLEEPERWBS,SLEEPERWTC,SLEEPERWBC,SLEEPERISWCH,SLEEPERSPAC,SLEEPERMASS,USP_SWITCH,USPKV,USPETAV);

            } catch (TrainNoiseExpert.TNEexception err) {
                // The first word of the message selects the error kind, and for MISSINGFILE the
                // rest of the message is the file path.
                FXMLDocumentController.TNEprint(err.getMessage());

                String errorMessage = "";
                String missingFileString="";

                switch (err.getMessage().replaceAll(" .*",""))
                {
                    case "MISSINGFILE":
                        missingFileString = err.getMessage().replaceAll("MISSINGFILE ","");
                        errorMessage = "Missing input file for [" + currentInputFile+"].\n";
                        errorMessage+= "Please check your input parameters and try again.\n\n";
                        errorMessage+="File: " + missingFileString;
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr(errorMessage,"Rolling noise calculation error");
                        break;
                    // Any other kind stores a generic error in TNEerr_current.
                    default:
                        errorMessage = "The TDR calculation encountered a problem while processing the files.";
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr(errorMessage,"TDR calculation error");
                        break;
                }
            } catch (Exception err) {
                // Other exceptions are only printed, so construction continues with whatever
                // fields were set.
                FXMLDocumentController.TNEprint(err.getMessage());
                err.printStackTrace();
            } finally{
                // Each resource is closed in its own try, so a failure closing one does not stop
                // the others from closing.
                try{
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception e) {};

                try{
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception e) {};

                try{
                    if (con != null) {
                        con.close();
                    }
                } catch (Exception e) {};
            }
        }
    }
    /**
     * Ballast or slab support. iswch follows the same four-way switch as elsewhere.
     */
    private class ballastClass
    {
        int iswch;
        /**
         * km and etam are multipliers read only in ModalSleeper's file model. f0 is the corner
         * frequency of the variable model.
         */
        double kv, kl, etav, etal, cv, cl, km, etam, f0;
        String kbfil;

        ballastClass()
        {
            this.kv = 200.E6;
            this.kl = 35.E6;
            this.km = 1.;
            this.etav = 1.;
            this.etal = 2.;
            this.etam = 1.;
            this.cv = 300.E3;
            this.cl = 600.E3;
            this.iswch = 3;
            this.kbfil = "C:\\Users\\user01\\OneDrive - Northfield Institute\\Dev\\RollingNoise\\blststif.to";
            this.f0 = 100.;
        }

        /**
         * Takes the values in the order trackClass passes them, which differs from the field
         * declaration order.
         */
        ballastClass(int iswch, double kv, double kl, double etav, double etal, double cv, double cl, String kbfil,
                double km, double etam, double f0)
        {
            this.iswch=iswch;
            this.kv=kv;
            this.kl=kl;
            this.etav=etav;
            this.etal=etal;
            this.cv=cv;
            this.cl=cl;
            this.kbfil=kbfil;
            this.km=km;
            this.etam=etam;
            this.f0=f0;
        }
    }
    /**
     * Pad stiffness per pad, in N/m. The model divides it by sleeper spacing to get a value per
     * metre.
     */
    private class padClass
    {
        double kv, kl, etav, etal;

        padClass(double kv, double kl, double etav, double etal)
        {
            this.kv=kv;
            this.kl=kl;
            this.etav=etav;
            this.etal=etal;
        }
        padClass()
        {
            this.kv=250.E6;
            this.kl=33.E6;
            this.etav=0.2;
            this.etal=0.2;
        }
    }
    /**
     * Models the sleeper as a beam with shear stiffness and rotary inertia on an elastic
     * foundation, loaded by a unit force at the rail seat. It yields the seat mobility Y1 and an
     * RMS-based mobility Yavg over the length.
     */
    private class ModalSleeper
    {
        TNE_Complex[] Y1;
        double[] Yavg;

        ModalSleeper(sleeperClass sleeper, ballastClass ballast , double[] rrfrq)
        {
            TNE_Complex E = new TNE_Complex(sleeper.e);      /* Sleeper Youngs modulus */
            double etas = sleeper.eta;    /* Sleeper loss factor */
            double nu = sleeper.pois;     /* Sleeper Poisson's ratio */
            double rho = sleeper.rho;     /* Sleeper density (kg/m^3) */
            double kappa = sleeper.kappa; /* Sleeper shear correction factor */
            // Restores the full length from the stored half length.
            double L = sleeper.L*2.;         /* Sleeper length (m) */
            double hs = sleeper.hs;       /* Sleeper section height (+rail side) */
            double hc = sleeper.hc;       /* Sleeper section height (+centre) */
            double x0 = sleeper.x0;       /* Distance from sleeper centre to left (negative value) rail */
            double wts = sleeper.wts;     /* Top width at rail seat side */
            double wbs = sleeper.wbs;     /* Bottom width at rail seat side */
            double wtc = sleeper.wtc;     /* Top width at centre */
            double wbc = sleeper.wbc;     /* Bottom width at centre */
            double Kb = ballast.kv;     /* Ballast stiffness (vertical) */
            double etab=ballast.etav;   /* Ballast loss factor (vertical)*/
            double kmult=ballast.km;    /* Multiplier for "Kb" from variable ballast file */
            double etamult=ballast.etam;  /* Multiplier for "etab" from variable ballast file */
            int ibal=ballast.iswch;     /* Switch: 1=constant 2=variable 3=Variable from file 4=viscous*/

            String Kb_filename=ballast.kbfil;  /* Stiffness Filename */

            int nf = rrfrq.length;

            /* convert frequency to angular frequency */
            double[] om = new double[nf];
            for (int iF=0; iF<nf; iF++) {
                om[iF]=2.*Math.PI*rrfrq[iF];
            }

            // Adds damping to Young's modulus as E(1+jη).
            E = TNE_Complex.multiplyComplex(E,(new TNE_Complex(1.,etas)));

            // Rail-seat and centre sections are trapezoids. Their areas are averaged, while the
            // second moments use a geometric mean.
            double A1 = hs*(wts+wbs)/2.;
            double A2 = hc*(wtc+wbc)/2.;
            double A = (A1+A2)/2.;
            double I1 = (Math.pow(hs,3.)/12.)*(wts+wbs)/2.;
            double I2 = (Math.pow(hc,3.)/12.)*(wtc+wbc)/2.;
            // With the defaults, I1 ≈ 2.00e-4 and I2 ≈ 8.71e-5, giving I ≈ 1.32e-4 m⁴.
            double I = Math.sqrt(I1*I2);

            TNE_Complex G = TNE_Complex.divideComplex(E, (new TNE_Complex(2.*(1.+nu))));
            TNE_Complex EI = TNE_Complex.multiplyComplex(E, (new TNE_Complex(I)));
            double rA = rho*A;

            // Sample points spaced 0.1 m along the sleeper, measured from the loaded point at y =
            // 0; y runs from −x0 to about L − x0.
            double[] y = new double[(int)Math.floor(L/0.1)+1];
            for (int iY=0; iY<Math.floor(L/0.1)+1.; iY++) {
                y[iY] = (iY * 0.1)-x0;
            }

            // The sleeper ends, in the same coordinate as y.
            double L1 = -x0;
            double L2 = L-x0;

            TNE_Complex GAk = TNE_Complex.multiplyComplex(G,(new TNE_Complex(A*kappa)));
            double rI = rho*I;

            Y1 = new TNE_Complex[nf];
            Yavg = new double[nf];

            TNE_Complex[][] Yt = new TNE_Complex[nf][y.length];

            double[] s = new double[nf];
            double[] eta = new double[nf];

            switch (ibal) //Check ballast stiffness model
            {
                case 2:             //Variable stiffnesses
                    // Foundation stiffness per metre uses half the sleeper length; for example,
                    // 200e6/1.3 ≈ 1.54e8 N/m².
                    double s0 = Kb/(L/2.);
                    for(int iF=0;iF<nf; iF++)
                    {
                        if (rrfrq[iF] > ballast.f0)
                        {
                            s[iF]=s0*rrfrq[iF]/ballast.f0;
                        } else {
                            s[iF]=s0;
                        }
                        eta[iF]=etab;
                    }
                    break;
                case 3:             //Variable sptiffness from file
                    TNE_Spectrum Kspec = TNE_Spectrum.fromFile(new File(ballast.kbfil),0);
                    TNE_Spectrum etaspec = TNE_Spectrum.fromFile(new File(ballast.kbfil),1);
                    for (int iF=0; iF < Kspec.values.length; iF++)
                    {
                        Kspec.values[iF] = Math.pow(10.,Kspec.values[iF]/20.);
                        etaspec.values[iF] = Math.pow(10.,etaspec.values[iF]/10.);
                    }
                    Kspec = Kspec.interpolateSpectrum(rrfrq);
                    etaspec = etaspec.interpolateSpectrum(rrfrq);
                    for (int iF=0; iF<nf; iF++)
                    {
                        // The file model divides by the full length and applies the km and etam
                        // multipliers.
                        s[iF]=(kmult*Kspec.values[iF])/L;
                        eta[iF]=etamult*etaspec.values[iF];
                    }
                    break;
                default:
                    for(int iF=0; iF<nf;iF++)
                    {
                        s[iF]=Kb/(L/2.);
                        eta[iF]=etab;
                    }
                    break;
            }

            TNE_Complex[] sd = new TNE_Complex[nf];

            // The viscous model puts ω·cv per metre into the imaginary part; the other models use
            // s·η.
            if (ibal==4) {      // viscous damper
                for (int iF=0; iF<nf; iF++)
                    {
                        sd[iF] = new TNE_Complex(s[iF],(om[iF]*(ballast.cv)/(L/2.)));
                    }
                } else {
                    for (int iF=0; iF<nf; iF++) {
                        sd[iF] = new TNE_Complex(s[iF],(s[iF]*eta[iF]));
                    }
            }

            // The under-sleeper pad goes in series with the foundation, both per metre.
            if (sleeper.usp_switch == 1)
            {
                TNE_Complex susp = new TNE_Complex(sleeper.usp_kv/L,sleeper.usp_kv*sleeper.usp_etav/L);

                for (int iF=0; iF<nf; iF++)
                {
                    sd[iF] = TNE_Complex.divideComplex(TNE_Complex.multiplyComplex(susp, sd[iF]),TNE_Complex.addComplex(susp, sd[iF]));
                }
            }

            for(int iF=0;iF<nf; iF++)
            {
                /* Solve Timoshenko beam equation for sleeper using pole technique */
                TNE_Complex j = new TNE_Complex(0.,1.);
                // Coefficients of the quartic k⁴ + C2·k² + C3 = 0 for the sleeper's wavenumbers.
                TNE_Complex C2 = TNE_Complex.subtractComplex(TNE_Complex.divideComplex(TNE_Complex.subtractComplex(sd[iF],new TNE_Complex(Math.pow(om[iF],2.)*rA)),GAk),
                        TNE_Complex.divideComplex((new TNE_Complex(rI*Math.pow(om[iF],2.))),EI));
                TNE_Complex C3 = TNE_Complex.multiplyComplex((TNE_Complex.divideComplex(TNE_Complex.subtractComplex(sd[iF],new TNE_Complex(Math.pow(om[iF],2.)*rA)),EI)),
                        TNE_Complex.subtractComplex((new TNE_Complex(1.0)),TNE_Complex.divideComplex((new TNE_Complex(rI*Math.pow(om[iF],2.))),GAk)));
                // The two roots for k².
                TNE_Complex b21 = (TNE_Complex.divideComplex (TNE_Complex.subtractComplex(
                        (TNE_Complex.subtractComplex(C2.square(),(TNE_Complex.multiplyComplex(C3,(new TNE_Complex(4.))))).sqrt()),
                        C2),(new TNE_Complex(2.))));
                TNE_Complex b22 = (TNE_Complex.divideComplex(TNE_Complex.subtractComplex((TNE_Complex.subtractComplex(C2.square(),
                        (TNE_Complex.multiplyComplex(C3,(new TNE_Complex(4.))))).sqrt()).negate(),C2),(new TNE_Complex(2.))));

                TNE_Complex kk1=b21.sqrt();
                TNE_Complex kk2=b22.sqrt();

                // Keeps the root with a non-positive imaginary part for each wavenumber.
                if (kk1.getIm() > 0.)
                {
                    kk1=kk1.negate();
                }
                if (kk2.getIm() > 0.)
                {
                    kk2=kk2.negate();
                }

                // Ratio of rotation to displacement for each wave, which couples the two beam
                // variables.
                TNE_Complex P1 = j.negate().multiply(kk1).multiply(GAk).divide(new TNE_Complex(rI*Math.pow(om[iF],2.)).subtract(GAk).subtract(EI.multiply((kk1.square()))));
                TNE_Complex P2 = j.negate().multiply(kk2).multiply(GAk).divide(new TNE_Complex(rI*Math.pow(om[iF],2.)).subtract(GAk).subtract(EI.multiply((kk2.square()))));

                TNE_Complex ik1 = j.multiply(kk1);
                TNE_Complex ik2 = j.multiply(kk2);

                // Unknowns 0–3 are wave amplitudes on the y ≤ 0 side and 4–7 on the y > 0 side.
                SimpleMatrix AA = new SimpleMatrix(8,8,MatrixType.ZDRM);
                TNE_Complex[][] AAc = new TNE_Complex[8][8];
                for (int iR=0; iR<8; iR++)
                {
                    for (int iC=0; iC<8; iC++)
                    {
                        AAc[iR][iC] = new TNE_Complex();
                    }
                }

                // Rows 0–3 set the shear-type term (ik−P) and the moment-type term (ik·P) to zero
                // at both ends L1 and L2.
                AAc[0][0] = (ik1.subtract(P1)).multiply(TNE_Complex.expComplex((ik1.multiply(L1))));
                AAc[0][1] = (ik1.subtract(P1)).multiply(TNE_Complex.expComplex((ik1.multiply(-L1)))).negate();
                AAc[0][2] = (ik2.subtract(P2)).multiply(TNE_Complex.expComplex((ik2.multiply(L1))));
                AAc[0][3] = (ik2.subtract(P2)).multiply(TNE_Complex.expComplex((ik2.multiply(-L1)))).negate();

                AAc[1][4] = (ik1.subtract(P1)).multiply(TNE_Complex.expComplex((ik1.multiply(L2))));
                AAc[1][5] = (ik1.subtract(P1)).multiply(TNE_Complex.expComplex((ik1.multiply(-L2)))).negate();
                AAc[1][6] = (ik2.subtract(P2)).multiply(TNE_Complex.expComplex((ik2.multiply(L2))));
                AAc[1][7] = (ik2.subtract(P2)).multiply(TNE_Complex.expComplex((ik2.multiply(-L2)))).negate();

                AAc[2][0] = ik1.multiply(P1).multiply(TNE_Complex.expComplex((ik1.multiply(L1))));
                AAc[2][1] = ik1.multiply(P1).multiply(TNE_Complex.expComplex((ik1.multiply(-L1))));
                AAc[2][2] = ik2.multiply(P2).multiply(TNE_Complex.expComplex((ik2.multiply(L1))));
                AAc[2][3] = ik2.multiply(P2).multiply(TNE_Complex.expComplex((ik2.multiply(-L1))));

                AAc[3][4] = ik1.multiply(P1).multiply(TNE_Complex.expComplex((ik1.multiply(L2))));
                AAc[3][5] = ik1.multiply(P1).multiply(TNE_Complex.expComplex((ik1.multiply(-L2))));
                AAc[3][6] = ik2.multiply(P2).multiply(TNE_Complex.expComplex((ik2.multiply(L2))));
                AAc[3][7] = ik2.multiply(P2).multiply(TNE_Complex.expComplex((ik2.multiply(-L2))));

                // Rows 4–6 match displacement, rotation and moment across y = 0.
                AAc[4][0] = new TNE_Complex(1.);
                AAc[4][1] = new TNE_Complex(1.);
                AAc[4][2] = new TNE_Complex(1.);
                AAc[4][3] = new TNE_Complex(1.);
                AAc[4][4] = new TNE_Complex(-1.);
                AAc[4][5] = new TNE_Complex(-1.);
                AAc[4][6] = new TNE_Complex(-1.);
                AAc[4][7] = new TNE_Complex(-1.);

                AAc[5][0] = P1;
                AAc[5][1] = P1.negate();
                AAc[5][2] = P2;
                AAc[5][3] = P2.negate();
                AAc[5][4] = P1.negate();
                AAc[5][5] = P1;
                AAc[5][6] = P2.negate();
                AAc[5][7] = P2;

                AAc[6][0] = ik1.multiply(P1);
                AAc[6][1] = ik1.multiply(P1);
                AAc[6][2] = ik2.multiply(P2);
                AAc[6][3] = ik2.multiply(P2);
                AAc[6][4] = (ik1.negate()).multiply(P1);
                AAc[6][5] = (ik1.negate()).multiply(P1);
                AAc[6][6] = (ik2.negate()).multiply(P2);
                AAc[6][7] = (ik2.negate()).multiply(P2);

                // Row 7 gives the shear term a jump of 1/GAk at y = 0, which is the unit-force
                // load set in BB.
                AAc[7][0] = (ik1.subtract(P1));
                AAc[7][1] = (ik1.subtract(P1)).negate();
                AAc[7][2] = (ik2.subtract(P2));
                AAc[7][3] = (ik2.subtract(P2)).negate();
                AAc[7][4] = (ik1.subtract(P1)).negate();
                AAc[7][5] = (ik1.subtract(P1));
                AAc[7][6] = (ik2.subtract(P2)).negate();
                AAc[7][7] = (ik2.subtract(P2));

                for (int iR=0; iR<8; iR++)
                {

                    for (int iC=0; iC<8; iC++)
                    {
                        // EJML's complex dense matrix takes the real and imaginary parts
                        // separately.
                        AA.set(iR,iC,AAc[iR][iC].getRe(),AAc[iR][iC].getIm());
                    }
                }
                SimpleMatrix BB = new SimpleMatrix(8,1, MatrixType.ZDRM);
                BB.set(7,0,GAk.inverse().getRe(),GAk.inverse().getIm());

                // A singular system makes solve throw, and nothing here catches it.
                SimpleMatrix CC = (SimpleMatrix) AA.solve(BB);

                ZMatrixRMaj CCres = CC.getZDRM();

                TNE_Complex[] CCcn = new TNE_Complex[8];

                for (int iC=0; iC<8; iC++)
                {
                    CCcn[iC] = new TNE_Complex(CCres.getReal(iC),CCres.getImag(iC));

                }
                // Sum of the left-side amplitudes, which is the displacement at the load point per
                // unit force.
                Y1[iF] = CCcn[0].add(CCcn[1]).add(CCcn[2]).add(CCcn[3]);

                double Ysqsum = 0.;
                for (int iY=0; iY<y.length; iY++)
                {
                    // Points at or left of the load point use the left-side amplitudes, and points
                    // to the right use the right-side ones.
                    if (y[iY] <= 0.) {
                        Yt[iF][iY] = (CCcn[0].multiply((TNE_Complex.expComplex(ik1.multiply(y[iY]))))).
                                add(CCcn[1].multiply((TNE_Complex.expComplex(ik1.multiply(-y[iY]))))).
                                add(CCcn[2].multiply((TNE_Complex.expComplex(ik2.multiply(new TNE_Complex(y[iY])))))).
                                add(CCcn[3].multiply((TNE_Complex.expComplex(ik2.multiply(new TNE_Complex(-y[iY]))))));
                    } else {
                        Yt[iF][iY] = (CCcn[4].multiply((TNE_Complex.expComplex(ik1.multiply(y[iY]))))).
                                add(CCcn[5].multiply((TNE_Complex.expComplex(ik1.multiply(-y[iY]))))).
                                add(CCcn[6].multiply((TNE_Complex.expComplex(ik2.multiply(new TNE_Complex(y[iY])))))).
                                add(CCcn[7].multiply((TNE_Complex.expComplex(ik2.multiply(new TNE_Complex(-y[iY]))))));
                    }

                    Ysqsum += Math.pow((Yt[iF][iY].mod()),2.);
                }

                // Multiplying by jω converts receptance to mobility, matching the jω/Y1 step in
                // the JavaRodel constructor.
                Y1[iF] = j.multiply(Y1[iF]).multiply((new TNE_Complex(om[iF])));

                // √2 times the RMS displacement magnitude over all sample points, times ω. It is a
                // real velocity-per-force magnitude with no phase.
                Yavg[iF] = Math.sqrt(2.0*Ysqsum/y.length)*om[iF];
            }
        }
    }
    /**
     * Returns vertical and then lateral decay rates on the rmfrq grid, read from rwno slots 0 and
     * 2, which hold the first wave of each direction.
     */
    public TNE_Spectrum[] getTDR()
    {
        int nf=this.rmfrq.length;
        double[] TDRv = new double[nf];
        double[] TDRl = new double[nf];

        for(int iF=0;iF<nf;iF++)
        {
            // 8.686 is 20/ln(10), which converts the real part of the pole, in nepers per metre,
            // to dB per metre.
            TDRv[iF]=8.686*rwno[iF][0].getRe();
            TDRl[iF]=8.686*rwno[iF][2].getRe();
        }
        TNE_Spectrum TDRvSpec = new TNE_Spectrum(rmfrq,TDRv);
        TNE_Spectrum TDRlSpec = new TNE_Spectrum(rmfrq,TDRl);

        return new TNE_Spectrum[] {TDRvSpec,TDRlSpec};
    }
}
