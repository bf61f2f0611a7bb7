/*
 * Runs one VPN tunnel through the WireGuard GoBackend and holds the state the screens read. Public
 * calls set flags on the caller's thread, then hand blocking backend, storage and probe work to a
 * single-thread worker, so those steps never overlap. A timer polls the running tunnel every five
 * seconds. Each state change ends in publish, which tells listeners on the main thread. A short
 * event log and the wish to stay connected are kept in shared preferences.
 */
package com.valberex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunnelController {
    public interface Listener { void changed(); }
    public record Event(long time, String text) {}
    private final Context app; private final Handler main=new Handler(Looper.getMainLooper());
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timer=Executors.newSingleThreadScheduledExecutor();
    private final CopyOnWriteArrayList<Listener> listeners=new CopyOnWriteArrayList<>();
    private final ProfileStore store; private final SharedPreferences prefs; private final GoBackend backend;
    /**
     * up is written only by the tunnel callback and by disconnect; busy marks an import,
     * activation, connect or disconnect in progress and makes the other entry points return early.
     */
    private volatile Config config; private volatile boolean up, busy, checking; private volatile long received, sent;
    private volatile long connectedAt, checkedAt; private volatile String message="Activa tu acceso para empezar."; private volatile DnsProbe.Result diagnosis;
    /**
     * Newest first, at most 24 entries; guarded by this object's lock, since the worker writes it
     * and the UI reads it.
     */
    private final List<Event> events=new ArrayList<>();

    public TunnelController(Context context){
        app=context.getApplicationContext(); store=new ProfileStore(app); prefs=app.getSharedPreferences("nblock.settings",Context.MODE_PRIVATE);
        backend=new GoBackend(app); GoBackend.setAlwaysOnCallback(()->ProtectionService.start(app));
        loadEvents();
        // The stored profile loads off the main thread, so hasProfile can read false until this
        // finishes; a profile that fails to parse leaves config null and only changes the message.
        worker.execute(()->{try{String raw=store.load(); if(raw!=null) config=ProfileValidator.parse(raw);}catch(Exception e){message="Importa de nuevo tu acceso para poder leerlo en este teléfono.";} publish();});
        // Every 5 seconds while connected: detect a dropped tunnel, refresh traffic counters and re-run the filter check once a minute.
        timer.scheduleWithFixedDelay(()->{if(up && !busy){worker.execute(()->{if(!up||busy)return;try{if(backend.getState(tunnel)==Tunnel.State.DOWN){tunnel.onStateChange(Tunnel.State.DOWN);return;}Statistics s=backend.getStatistics(tunnel);received=s.totalRx();sent=s.totalTx();publish();}catch(Exception ignored){}}); if(System.currentTimeMillis()-checkedAt>60_000 && !checking) check();}},5,5,TimeUnit.SECONDS);
    }

    public void observe(Listener listener){listeners.add(listener);} public void remove(Listener listener){listeners.remove(listener);}
    /**
     * Posting to the main looper lets listeners touch views whatever thread changed the state.
     */
    private void publish(){main.post(()->{for(Listener l:listeners)l.changed();});}
    public boolean hasProfile(){return config!=null;} public boolean isUp(){return up;} public boolean isBusy(){return busy;} public boolean isChecking(){return checking;}
    public String message(){return message;} public DnsProbe.Result diagnosis(){return diagnosis;} public long checkedAt(){return checkedAt;} public long received(){return received;} public long sent(){return sent;} public long connectedAt(){return connectedAt;}
    public SharedPreferences preferences(){return prefs;} public String serverAddress(){return config==null?"Sin acceso":config.getInterface().getDnsServers().iterator().next().getHostAddress();}
    public String endpoint(){return config==null?"Sin acceso":config.getPeers().get(0).getEndpoint().get().toString();}
    public boolean wanted(){return prefs.getBoolean("connection_wanted",false);}

    public void importProfile(String raw,Runnable success,Consumer<String> failure){
        if(up||busy){failure.accept("Desactiva la protección antes de cambiar el acceso."); return;}
        // Parsing happens before saving, so invalid text never replaces the stored profile, and
        // config changes only after the save succeeds; checkedAt=0 makes the timer run a new check
        // on its first tick once connected.
        busy=true; publish(); worker.execute(()->{try{Config parsed=ProfileValidator.parse(raw); store.save(raw); config=parsed; message="Tu acceso está listo."; diagnosis=null; checkedAt=0; event("Acceso guardado y cifrado en este teléfono"); main.post(success);}catch(Exception e){main.post(()->failure.accept("No se pudo importar. Usa un acceso Nblock de solo DNS válido."));}finally{busy=false;publish();}});
    }

    public void activate(String code,Runnable success,Consumer<String> failure){
        // An IllegalArgumentException carries a message meant for the user and is shown as is; any
        // other failure gets the generic network message.
        if(up||busy)return; busy=true; message="Validando tu acceso…"; publish(); worker.execute(()->{try{String profile=ActivationClient.activate(app,code); Config parsed=ProfileValidator.parse(profile); store.save(profile); config=parsed; new ProfileStore(app,"activation.bin").deleteFileOnly(); message="Acceso activado en este teléfono."; diagnosis=null; checkedAt=0; event("Acceso individual activado"); main.post(success);}catch(IllegalArgumentException e){main.post(()->failure.accept(e.getMessage()));}catch(Exception e){main.post(()->failure.accept("No se pudo conectar con activacion.example. Revisa Internet y vuelve a intentarlo."));}finally{busy=false;publish();}});
    }

    public void connect(){
        if(up||busy)return; busy=true; message="Conectando con tu filtro…"; diagnosis=null; publish();
        // A non-null result from VpnService.prepare means VPN permission is not granted, which
        // goes to the failure path and stops the foreground service. The closing check runs only
        // if the backend has already reported UP through the tunnel callback, since nothing else
        // here sets up to true.
        worker.execute(()->{try{if(config==null)throw new IllegalStateException(); if(VpnService.prepare(app)!=null)throw new SecurityException(); backend.setState(tunnel,Tunnel.State.UP,config); prefs.edit().putBoolean("connection_wanted",true).apply(); connectedAt=System.currentTimeMillis(); sent=0; received=0; message="Túnel conectado. Comprobando el filtro…"; event("Túnel cifrado conectado");}catch(Exception e){prefs.edit().putBoolean("connection_wanted",false).apply(); message="No se pudo activar. Revisa el permiso VPN y tu acceso."; event("No se pudo iniciar la conexión"); main.post(()->app.stopService(new Intent(app,ProtectionService.class)));}finally{busy=false;publish();} if(up)check();});
    }

    public void disconnect(Runnable success){
        // The preference is cleared before the worker runs; finally marks the tunnel down even
        // when setState throws, so the UI never stays stuck as connected.
        prefs.edit().putBoolean("connection_wanted",false).apply(); busy=true; publish(); worker.execute(()->{try{if(up)backend.setState(tunnel,Tunnel.State.DOWN,null);}catch(Exception ignored){}finally{up=false;busy=false;diagnosis=null;message="Protección desactivada.";event("Protección desactivada");publish();main.post(success);}});
    }

    /**
     * synchronized makes testing and setting checking atomic between the timer thread and UI
     * callers, so two probes cannot be queued at once.
     */
    public synchronized void check(){
        // An unreachable result is retried once after one second. If the tunnel went down
        // meanwhile, the result is dropped and checkedAt stays the same; otherwise checkedAt
        // restarts the 60-second recheck interval counted by the timer.
        if(!up||checking||config==null)return; checking=true; publish(); worker.execute(()->{try{if(!up)return;DnsProbe.Result result=DnsProbe.check(config.getInterface().getDnsServers().iterator().next());if(!result.reachable()&&up){try{Thread.sleep(1000);}catch(InterruptedException e){Thread.currentThread().interrupt();}result=DnsProbe.check(config.getInterface().getDnsServers().iterator().next());}if(!up)return;diagnosis=result;checkedAt=System.currentTimeMillis();message=result.message();event(result.reachable()&&result.blocking()?"Resolución y filtro de publicidad comprobados":"La comprobación necesita atención");}finally{checking=false;publish();}});
    }

    public void forget(Runnable success){
        // busy is not set here, so the up/busy guard is the only protection; on failure config is
        // kept and only the message changes.
        if(up||busy)return; worker.execute(()->{try{store.clear();config=null;diagnosis=null;prefs.edit().putBoolean("connection_wanted",false).apply();message="Activa tu acceso para empezar.";event("Acceso eliminado del teléfono");main.post(success);}catch(Exception e){message="No se pudo eliminar el acceso. Inténtalo de nuevo.";}publish();});
    }

    public synchronized List<Event> history(){return new ArrayList<>(events);} public synchronized void clearHistory(){events.clear();prefs.edit().remove("events").apply();publish();}
    /**
     * The whole capped list is written again as JSON on every event; for example, the 25th event
     * pushes out the oldest one before saving.
     */
    private synchronized void event(String text){events.add(0,new Event(System.currentTimeMillis(),text));while(events.size()>24)events.remove(events.size()-1);JSONArray a=new JSONArray();for(Event e:events){try{a.put(new JSONObject().put("time",e.time()).put("text",e.text()));}catch(Exception ignored){}}prefs.edit().putString("events",a.toString()).apply();}
    /**
     * Reads at most 24 entries; a malformed entry stops the loop, keeping those already read.
     */
    private void loadEvents(){try{JSONArray a=new JSONArray(prefs.getString("events","[]"));for(int i=0;i<a.length()&&i<24;i++){JSONObject o=a.getJSONObject(i);events.add(new Event(o.getLong("time"),o.getString("text")));}}catch(Exception ignored){}}

    // An unexpected drop (not caused by our own connect/disconnect) clears the wish to stay connected and stops the foreground service.
    private final Tunnel tunnel=new Tunnel(){@Override public String getName(){return "Nblock";} @Override public void onStateChange(Tunnel.State newState){boolean old=up;up=newState==Tunnel.State.UP;if(!up&&old&&!busy){prefs.edit().putBoolean("connection_wanted",false).apply();diagnosis=null;message="La conexión se cerró. Puedes activarla de nuevo.";event("Túnel desconectado");main.post(()->app.stopService(new Intent(app,ProtectionService.class)));}publish();}};
}
